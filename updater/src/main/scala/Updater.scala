/*
 * Replaces the installation in the current directory with the newest release. main first requires
 * writable bin and lib folders and stops a running instance whose process ID is stored in
 * RUNNING_PID. It then passes a URL (from UPDATE_URL or a default) to downloadRelease.
 * downloadRelease unzips the archive into the temp directory, copies the release root over the
 * target, and makes both launchers executable. Failures print a message and exit with status 1.
 */
import sbt.io.IO

object Updater {
  import java.net.URL
  import java.io.File
  import scala.sys.process._
  import IO._

  val tmpdir = System.getProperty("java.io.tmpdir")

  def downloadRelease(url: String, target: File, autoStart: Boolean) = {
    println("Downloading latest release from " + url)
    val files = unzipURL(new URL(url), new File(tmpdir))
    println("Latest release downloaded.")     
    // The release root is found through the first unzipped file whose canonical path ends in
    // bin/datazenit. An archive with no such file yields the "No files" message.
    files.filter(_.getCanonicalPath.endsWith("bin/datazenit")).headOption.map { bin =>
      // The launcher's grandparent is taken as the root. For example, /tmp/app-1.0/bin/datazenit
      // gives /tmp/app-1.0.
      val dir = bin.getParentFile.getParent()
      println(s"Copying files from $dir to $target")
      copyDirectory(new File(dir),target, overwrite = true)
      val f = new File(target,"/bin/datazenit")
      val updateF = new File(target,"/bin/update")
      // If a launcher is missing, the failure text is returned, but files already copied stay in
      // place.
      if(f.isFile() && updateF.isFile) {
        f.setExecutable(true)
        updateF.setExecutable(true)
        if(autoStart) {
          val cPath = f.getCanonicalPath()
          println("Starting Datazenit:",cPath)
          // The `!` call blocks, so the updater waits until the started process exits.
          Seq(cPath).!
        } else {
          println("Please start Datazenit.")
        }
        "Datazenit updated."
      } else {
        "Error: Update failed."
      }
    }.getOrElse("Error: No files in release archive.")
  }
 
  def main(args: Array[String]) {
    val autoStart = args.contains("--auto-start")
    val dryRun = args.contains("--dry-run")
    val currentDir = new File(".").getCanonicalFile()
    val binDir = new File(currentDir,"/bin")
    val libDir = new File(currentDir,"/lib")
    val isDirCorrect = binDir.isDirectory() && libDir.isDirectory()
    val canWrite = binDir.canWrite() && libDir.canWrite()
    val pid = new File(currentDir,"/RUNNING_PID")
    val isRunning = pid.exists()

    println("Datazenit Updater")
    println("\nChecking environment...")
    println("Temp directory: " + tmpdir)    
    println("Datazenit directory: " + currentDir)
    println("Is directory correct: " + isDirCorrect)
    println("Is directory writable: " + canWrite)
    println("Is running: " + isRunning + "\n")

    // The stop happens before the directory checks below, and it passes the PID file's text to
    // kill unchanged.
    if(isRunning && isDirCorrect && canWrite) {
      println("Datazenit is running.")
      println("Stopping Datazenit...")
      val source = scala.io.Source.fromFile(pid.getCanonicalPath())
      val process_id = try source.mkString finally source.close()
      println("Killing process #" + process_id) 
      s"kill ${process_id}".!
    }

    if(!isDirCorrect) {
      println("Can't find Datazenit installation, where are bin and lib directories?")
      System.exit(1)
    }

    if(!canWrite) {
      println("Datazenit directory is not writable, please change permissions.")
      System.exit(1)
    }

    if(isDirCorrect && canWrite) {
      val downloadUrl = sys.env.getOrElse("UPDATE_URL", "https://updates.example/store/latest?type=zip")

      try {
        // A dry run copies into test-update under the temp directory and leaves the installation
        // untouched.
        val target = if(dryRun) {
          new File(tmpdir,"/test-update/").getCanonicalFile()
        } else {
          currentDir
        }
        val res = downloadRelease(downloadUrl, target, autoStart)
        println(res)
      } catch {
        // A refused connection gets a message naming the URL, and any other throwable prints its
        // message.
        case ce: java.net.ConnectException => {
          println(s"Update failed: Couldn't connect to Datazenit update server ($downloadUrl).")
          System.exit(1)
        }
        case e: Throwable => {
          println("Update failed: " + e.getMessage())
          System.exit(1)
        }
      }
    } else {
      println("Environment is not sane, aborting...")
      System.exit(1)
    }
  }
}
