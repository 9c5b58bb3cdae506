/*
 * Builds the fixed, argument-free page shell for the application. The head links the main
 * stylesheet and the favicon, then loads require.js with a data-main entry point. The body holds
 * only an empty content-app div for that script to fill. Asset URLs are resolved through reverse
 * routes each time the page renders, and apply, render and f all return the same Html.
 */
package views.html

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Html
import controllers._

object app extends BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template0[play.twirl.api.Html] {

  def apply():play.twirl.api.Html = {
    _display_ {
      {


// Literal markup goes out raw and unescaped, and each routed asset path is spliced in through
// _display_ between raw fragments; the stylesheet and require.js URLs carry the same v query
// value, so a change to one needs the same change to the other.
Seq[Any](format.raw("""<!DOCTYPE html>
<html>
  <head>
    <title>Datazenit App</title>

    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">

    <link rel="stylesheet" type="text/css" href=""""),_display_(routes.Assets.at("backbone/build/css/main.css")),format.raw("""?v=20160301015800"/>
    <link rel="icon" type="image/x-icon" href=""""),_display_(routes.Assets.at("img/favicon-2.ico")),format.raw("""">

    <script data-main=""""),_display_(routes.Assets.at("backbone/build/main")),format.raw("""" src=""""),_display_(routes.Assets.at("backbone/build/require.js")),format.raw("""?v=20160301015800"></script>

  </head>
  <body>

    <div class="container">
      <div id="content-app"></div>
    </div>

  </body>
</html>
"""))}
    }
  }

  def render(): play.twirl.api.Html = apply()

  // Exposes apply as a zero-argument function value.
  def f:(() => play.twirl.api.Html) = () => apply()

  def ref: this.type = this

}
