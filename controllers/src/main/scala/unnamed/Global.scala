/*
 * Prints a startup banner showing the URL built from the configured HTTP address and port.
 */
package unnamed

import play.api.{Application, GlobalSettings}

object Global extends GlobalSettings {  

  override def onStart(app: Application) {
    val port    = app.configuration.getInt("http.port").getOrElse(9000)
    val address = app.configuration.getString("http.address").getOrElse("0.0.0.0")

    println("\n" + "#" * 60)
    println(s"# Datazenit has started! \n# Go to http://$address:$port/ to access the application.")
    println("#" * 60 + "\n")

  }

}
