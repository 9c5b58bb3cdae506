/*
 * Wraps caller-supplied Html in the shared frame for authentication pages. The head links the
 * theme stylesheet, the content sits inside an auth-container div, and jQuery and then auth.js
 * load at the end of the body. Asset URLs come from reverse routes at render time. apply, render
 * and f give identical output for the same content.
 */
package views.html

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Html
import controllers._

object auth extends BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template1[Html,play.twirl.api.Html] {

  /**
   * The content argument is typed Html, so HtmlFormat inserts it without escaping; any escaping
   * must already be done by the caller.
   */
  def apply(content: Html):play.twirl.api.Html = {
    _display_ {
      {


Seq[Any](format.raw("""
"""),format.raw("""<!DOCTYPE html>
<html lang="en">
    <head>
        <meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1.0">

        <title>Datazenit - Database administration tool for MySQL and PostgreSQL.</title>

        <link rel="stylesheet" type="text/css" href=""""),_display_(routes.Assets.at("css/theme.css")),format.raw(""""/>

    </head>
    <body>

        <div class="container auth-container">"""),_display_(content),format.raw("""</div>

        <script type="text/javascript" src=""""),_display_(routes.Assets.at("js/jquery.js")),format.raw(""""></script>
        <script type="text/javascript" src=""""),_display_(routes.Assets.at("js/auth.js")),format.raw(""""></script>

    </body>
</html>"""))}
    }
  }

  def render(content:Html): play.twirl.api.Html = apply(content)

  // Wraps apply as a one-argument function value.
  def f:((Html) => play.twirl.api.Html) = (content) => apply(content)

  def ref: this.type = this

}
