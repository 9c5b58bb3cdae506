/*
 * Builds the HTML sign-in page from a form holding an (email, password) pair and the request's
 * flash scope. The page body is passed to auth as its content and contains a form that posts to
 * UserController.authenticate. It also links to the signup route, shows the form's global error
 * and any flash "success" message, and refills the e-mail field from the submitted form. render
 * and f both end in apply, so all three give the same markup.
 */
package views.html

import play.twirl.api.TemplateMagic._
import controllers._
import play.api.templates.PlayMagic._
import play.api.mvc._
import play.api.data._

/**
 * Static markup goes in through format.raw unescaped, while values given to _display_ are escaped
 * by HtmlFormat.
 */
object login extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[Form[(String,String)],Flash,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Only the global error appears, so field errors stay hidden. The password input has no value
   * attribute, so it is always blank after a failed submit, while the e-mail field keeps what was
   * typed.
   */
  def apply(form: Form[(String,String)])(implicit flash: Flash):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
// The pieces are joined in order, and an Option that is None adds nothing. For example, a flash
// without a "success" key renders no success paragraph.
Seq[Any](format.raw("""
"""),_display_(auth(_display_(Seq[Any](format.raw("""

    """),format.raw("""<div class="tab-bar main-tab-bar">
        <a class="logo"><img src=""""),_display_(routes.Assets.at("img/sensei-logo-interface.png")),format.raw("""" alt="Acmebase Logo"/></a>
        <ul class="nav nav-tabs connections ninja">
            <li class="action-tab">
                <a class="create-new-connection">
                    <span class="glyphicon glyphicon-plus"></span>
                </a>
            </li>
        </ul>
    </div>
    <div class="main-wrapper">

        <div class="auth-form-wrapper">
        """),_display_(helper.form(action=routes.UserController.authenticate, 'class -> "auth-form") {_display_(Seq[Any](format.raw("""
            """),format.raw("""<h1>Acmebase » Sign in</h1>

            <div class="form-body">
                <div class="form-intro">
                    <p>
                      Please sign in below. If you don't have an account
                      you can <a href=""""),_display_(routes.UserController.signup),format.raw("""">sign up here</a>.
                    </p>

                    """),_display_(form.globalError.map { error =>_display_(Seq[Any](format.raw("""
                        """),format.raw("""<p class="error">
                            """),_display_(error.message),format.raw("""
                        """),format.raw("""</p>
                    """)))}),format.raw("""

                    """),_display_(flash.get("success").map { message =>_display_(Seq[Any](format.raw("""
                        """),format.raw("""<p class="success">
                            """),_display_(message),format.raw("""
                        """),format.raw("""</p>
                    """)))}),format.raw("""

                """),format.raw("""</div>

                <div class="form-group">
                    <label class="control-label" for="id_login">E-mail</label>
                    <div>
                        <input class="form-control" id="id_login" name="email" placeholder="E-mail address" type="text" value=""""),_display_(form("email").value),format.raw("""">
                    </div>
                </div>

                <div class="form-group">
                    <label class="control-label" for="id_password">Password</label>
                    <div>
                        <input class="form-control" id="id_password" name="password" placeholder="Password" type="password">
                    </div>
                </div>

                <div class="form-actions">
                    <button class="btn btn-primary" type="submit">Sign in</button>
                    <!-- <a class="btn" href="">Forgot password?</a> -->
                    <a class="btn pull-right" href="/signup">Sign up</a>
                </div>
            </div>

        """)))}),format.raw("""
        """),format.raw("""</div>
    </div>
"""))))),format.raw("""
"""))}
  }
    
    // Takes the flash explicitly, as the Template2 interface requires, instead of implicitly.
    def render(form:Form[(String,String)],flash:Flash): play.twirl.api.HtmlFormat.Appendable = apply(form)(flash)
    
    // Returns the same rendering as a curried function, one argument at a time.
    def f:((Form[(String,String)]) => (Flash) => play.twirl.api.HtmlFormat.Appendable) = (form) => (flash) => apply(form)(flash)
    
    // Returns this template object itself.
    def ref: this.type = this

}
