/*
 * Renders a fixed "approval pending" page telling a newly created user they cannot sign in until
 * an administrator approves the account. apply takes no values of its own, only an implicit Flash,
 * and passes the whole page as a block to auth. render and f forward to apply for callers that use
 * the Template1 shape or need a function value.
 */
package views.html

import play.twirl.api._
import play.api.mvc._
import controllers.routes

object unapproved extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template1[Flash,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/()(implicit flash: Flash):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The inner form has no action and no inputs; its sign-in link is the fixed path /login rather
// than a reverse route.
Seq[Any](format.raw/*1.13*/("""
"""),_display_(/*2.2*/auth/*2.6*/ {_display_(Seq[Any](format.raw/*2.8*/("""

    """),format.raw/*4.5*/("""<div class="tab-bar main-tab-bar">
        <a class="logo"><img src=""""),_display_(/*5.36*/routes/*5.42*/.Assets.at("img/sensei-logo-interface.png")),format.raw/*5.86*/("""" alt="Datazenit Logo"/></a>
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
            <form class="auth-form">
                <h1>Approval pending</h1>
                <div class="form-body">
                  Your user account has been successfully created, but
                  until your account is approved by an administrator
                  you will be unable to <a href="/login">sign in</a>.
                </div>
            </form>
        </div>
    </div>
""")))}),format.raw/*28.2*/("""
"""))}
    }
  }

  // Matches Template1's single-argument shape and supplies flash explicitly to apply.
  def render(flash:Flash): play.twirl.api.HtmlFormat.Appendable = apply()(flash)

  // For example, f()(flash) yields the same output as apply()(flash).
  def f:(() => (Flash) => play.twirl.api.HtmlFormat.Appendable) = () => (flash) => apply()(flash)

  def ref: this.type = this

}
