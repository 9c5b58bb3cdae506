/*
 * Renders the account-creation HTML page from a Form[User], a first_run flag and the request's
 * Flash, and returns it as HtmlFormat output. apply builds the markup as an ordered sequence of
 * raw HTML fragments and dynamic values, all inside the block handed to auth. render and f are
 * alternate entry points that only forward to apply. first_run switches three regions: the intro
 * text, the license-key field and the sign-in links under the submit button. The form's global
 * error and a flash "success" message are each shown as an alert only when present.
 */
package views.html

import play.twirl.api._
import play.api.mvc._
import play.api.data.Form
import controllers.routes
import models.User

/**
 * Template3 fixes the parameter list as Form[User], Boolean, Flash, so generic callers can invoke
 * the page through render without knowing apply's curried signature. HtmlFormat makes dynamic
 * values HTML-escaped by default.
 */
object signup extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[User],Boolean,Flash,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * flash is implicit so a controller with an implicit Flash in scope can call signup(form,
   * firstRun) directly. The global error is one Option and the flash lookup is one Option, so each
   * adds zero or one alert; a form with no global error and no "success" flash entry renders the
   * intro paragraph alone.
   */
  def apply/*1.2*/(form: Form[User], first_run: Boolean)(implicit flash: Flash):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// Fragments are joined in order: format.raw text is emitted verbatim, while values passed to
// _display_, such as error.message or the flash message, go through HtmlFormat escaping.
// helper.form posts to UserController.create with autocomplete off. With first_run true, the admin
// notice and the license field appear and the sign-in links are left out; with first_run false, a
// link to UserController.login and a fixed /login button appear instead, and no license field is
// sent.
Seq[Any](format.raw/*1.54*/("""
  """),_display_(/*2.4*/auth/*2.8*/ {_display_(Seq[Any](format.raw/*2.10*/("""

    """),format.raw/*4.5*/("""<div class="tab-bar main-tab-bar">
      <a class="logo"><img src=""""),_display_(/*5.34*/routes/*5.40*/.Assets.at("img/sensei-logo-interface.png")),format.raw/*5.84*/("""" alt="Datazenit Logo"/></a>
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
      """),_display_(/*18.8*/helper/*18.14*/.form(routes.UserController.create(), 'class -> "auth-form signup-form", 'autocomplete -> "off")/*18.112*/ {_display_(Seq[Any](format.raw/*18.114*/("""
        """),format.raw/*19.9*/("""<h1>Datazenit » Create account</h1>

        <div class="form-body">
          <div class="form-intro">
            """),_display_(/*23.14*/if(first_run)/*23.27*/ {_display_(Seq[Any](format.raw/*23.29*/("""
              """),format.raw/*24.15*/("""<p>
                You must create an admin user account. This user will be able to manage other users,
                change global settings and fully control this Datazenit instance.
              </p>
              """),format.raw/*28.15*/("""
                """),format.raw/*29.17*/("""
                """),format.raw/*30.17*/("""
                """),format.raw/*31.17*/("""
              """),format.raw/*32.15*/("""
            """)))}/*32.14*/else/*32.18*/ {_display_(Seq[Any](format.raw/*32.20*/("""
              """),format.raw/*33.15*/("""<p>
                Already have an account? You can <a href=""""),_display_(/*34.59*/routes/*34.65*/.UserController.login()),format.raw/*34.88*/("""">sign in here</a>.
              </p>
            """)))}),format.raw/*36.14*/("""

            """),_display_(/*38.14*/form/*38.18*/.globalError.map/*38.34*/ { error =>_display_(Seq[Any](format.raw/*38.45*/("""
              """),format.raw/*39.15*/("""<p class="alert alert-warning">
                """),_display_(/*40.18*/error/*40.23*/.message),format.raw/*40.31*/("""
              """),format.raw/*41.15*/("""</p>
            """)))}),format.raw/*42.14*/("""

            """),_display_(/*44.14*/flash/*44.19*/.get("success").map/*44.38*/ { message =>_display_(Seq[Any](format.raw/*44.52*/("""
              """),format.raw/*45.15*/("""<p class="alert alert-success">
                """),_display_(/*46.18*/message),format.raw/*46.25*/("""
              """),format.raw/*47.15*/("""</p>
            """)))}),format.raw/*48.14*/("""

          """),format.raw/*50.11*/("""</div>

          <div class="form-group form-group-name">
            <label class="control-label" for="id_name">Name*</label>
            <input class="form-control" id="id_name" name="name" placeholder="Your full name" type="text" required>
          </div>

          <div class="form-group form-group-email">
            <label class="control-label" for="id_login">E-mail*</label>
            <input class="form-control" id="id_login" name="email" placeholder="E-mail address" type="text" required>
            <p class="help-block">E-mail address will be used for authorization and to retreive a forgotten password.</p>
          </div>

          <div class="form-group form-group-password">
            <label class="control-label" for="id_password">Password*</label>
            <input class="form-control" id="id_password" name="password" placeholder="Password" type="password" required>
          </div>

          """),_display_(/*70.12*/if(first_run)/*70.25*/ {_display_(Seq[Any](format.raw/*70.27*/("""
            """),format.raw/*71.13*/("""<div class="form-group">
              <label class="control-label" for="id_license">License Key</label>
              <input class="form-control" id="id_license" name="license"
              placeholder="Leave empty to start free trial period" type="text" autocomplete="off">
              <p class="help-block">
                You must be connected to the internet to activate Datazenit with a license key. <br>
                Leave this field empty to start trial period of 14 days.
              </p>
            </div>
          """)))}),format.raw/*80.40*/("""

          """),format.raw/*82.11*/("""<div class="form-actions">
            <button class="btn btn-primary" type="submit">Create account</button>

            """),_display_(/*85.14*/if(first_run)/*85.27*/ {}/*86.14*/else/*86.18*/{_display_(Seq[Any](format.raw/*86.19*/("""
                """),format.raw/*87.17*/("""<!-- <a class="btn" href="">Forgot password?</a> -->
              <a class="btn pull-right" href="/login">Sign in</a>
            """)))}),format.raw/*89.14*/("""

          """),format.raw/*91.11*/("""</div>
        </div>

      """)))}),format.raw/*94.8*/("""
      """),format.raw/*95.7*/("""</div>
    </div>
  """)))}),format.raw/*97.4*/("""
"""))}
    }
  }

  // Takes all three values in one flat list to match Template3, and passes flash explicitly into
  // apply's implicit list.
  def render(form:Form[User],first_run:Boolean,flash:Flash): play.twirl.api.HtmlFormat.Appendable = apply(form,first_run)(flash)

  // Exposes apply as a curried function value that takes flash in a second step, so f(form,
  // true)(flash) gives the same output as apply(form, true)(flash).
  def f:(( Form[User],Boolean) => (Flash) => play.twirl.api.HtmlFormat.Appendable) = (form,first_run) => (flash) => apply(form,first_run)(flash)

  // Returns the singleton itself, typed as its own singleton type.
  def ref: this.type = this

}
