/*
 * Builds the main application page as a template object that takes no arguments. Its one apply
 * method puts literal markup together with asset URLs from the reverse router. The page loads its
 * stylesheets and favicon, then passes control to RequireJS with backbone/main as the entry
 * module. render, f and ref only expose that same output.
 */
package views.html

import play.twirl.api._

object dev extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template0[play.twirl.api.HtmlFormat.Appendable] {

  def apply():play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// Literal markup and asset URLs alternate in this sequence. The quote that closes each href sits
// at the start of the next literal, so an edit must keep each fragment's quotes paired with its
// neighbour's.
Seq[Any](format.raw("""<!DOCTYPE html>
<html>
  <head>
    <title>Datazenit App</title>

    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">

    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/c3/c3.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/codemirror/lib/codemirror.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/codemirror/addon/hint/show-hint.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("css/theme.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/sensei-grid/dist/sensei-grid.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/sensei-grid/lib/pickadate/lib/themes/classic.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/sensei-grid/lib/pickadate/lib/themes/classic.date.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/sensei-anywhere/src/sensei-anywhere.css")),format.raw(""""/>
    <link rel="icon" type="image/x-icon" href=""""),_display_(controllers.routes.Assets.at("img/favicon-2.ico")),format.raw("""">

    <script data-main=""""),_display_(controllers.routes.Assets.at("backbone/main")),format.raw("""" src=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/requirejs/require.js")),format.raw(""""></script>
  </head>
  <body>

    <div class="container">
      <div id="content-app"></div>
    </div>

  </body>
</html>
"""))
      }
    }
  }

  // Gives the same page as apply, so callers that use the Template0 render form get identical
  // output.
  def render(): play.twirl.api.HtmlFormat.Appendable = apply()

  // Returns a function that calls apply again each time it is invoked.
  def f:(() => play.twirl.api.HtmlFormat.Appendable) = () => apply()

  def ref: this.type = this

}
