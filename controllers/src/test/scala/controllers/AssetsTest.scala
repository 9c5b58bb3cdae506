/*
 * Checks that every asset linked from the public pages and the signed-in home page is served with
 * content. The test gathers /assets/ paths from href and src attributes, compares them with a
 * fixed set, and fetches each one. It also checks that the bundled script libraries are served
 * from /assets and /webjars.
 */
package controllers

import org.junit.Test
import org.junit.Assert._
import play.api.test._
import play.api.test.Helpers._
import TestApp._

class AssetsTest {

  @Test def resourcesThatThePagesNameAreServed(): Unit = withApp() {
    val id = root()
    val pages = Seq("/login", "/signup", "/unapproved").map(page => route(FakeRequest(GET, page)).get) :+ send(GET, "/", id)
    // Backbone paths are dropped before the comparison, and toSet merges assets linked by more
    // than one page.
    val named = pages.flatMap(page => """(?:href|src)="(/assets/[^"]+)"""".r.findAllMatchIn(contentAsString(page)).map(_.group(1)))
      .filterNot(_.startsWith("/assets/backbone/")).toSet
    assertEquals(Set("/assets/css/theme.css", "/assets/js/jquery.js", "/assets/js/auth.js",
      "/assets/img/sensei-logo-interface.png", "/assets/img/favicon-2.ico"), named)
    for (asset <- named) {
      val served = route(FakeRequest(GET, asset)).get
      assertEquals(asset, OK, status(served))
      assertTrue(asset, contentAsBytes(served).nonEmpty)
    }
    assertTrue(contentAsString(route(FakeRequest(GET, "/assets/js/jquery.js")).get).contains("jQuery JavaScript Library v2.1.4"))
    assertTrue(contentAsString(route(FakeRequest(GET, "/webjars/requirejs/2.1.10/require.js")).get).contains("RequireJS 2.1.10"))
  }
}
