/*
 * Builds the page titled as the chart view in the same way as the main page, with fewer
 * stylesheets plus css/embed.css. It uses backbone/embed as the RequireJS entry module, and its
 * body holds only an empty div with id embed-app. render, f and ref all lead back to apply.
 */
package views.html

import play.twirl.api._

object embed extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template0[play.twirl.api.HtmlFormat.Appendable] {

  def apply():play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// embed.css is linked after theme.css, so its rules win where both set the same property with
// equal specificity.
Seq[Any](format.raw("""<!DOCTYPE html>
<html>
  <head>
    <title>Datazenit App – Chart</title>

    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">

    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/c3/c3.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("css/theme.css")),format.raw(""""/>
    <link rel="stylesheet" type="text/css" href=""""),_display_(controllers.routes.Assets.at("css/embed.css")),format.raw(""""/>
    <link rel="icon" type="image/x-icon" href=""""),_display_(controllers.routes.Assets.at("img/favicon-2.ico")),format.raw("""">

    <script data-main=""""),_display_(controllers.routes.Assets.at("backbone/embed")),format.raw("""" src=""""),_display_(controllers.routes.Assets.at("backbone/bower_components/requirejs/require.js")),format.raw(""""></script>

  </head>
  <body>

    <div id="embed-app"></div>

  </body>
</html>
"""))
      }
    }
  }

  // Same output as apply, reached through the Template0 render form.
  def render(): play.twirl.api.HtmlFormat.Appendable = apply()

  def f:(() => play.twirl.api.HtmlFormat.Appendable) = () => apply()

  def ref: this.type = this

}
