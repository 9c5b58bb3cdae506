/*
 * Parses three-part dotted versions into integers and compares them part by part.
 */
package helpers

class Version(ver: String) {

  val split = ver.split('.')
  if (split.length != 3)
    throw new Exception("Invalid version string.")
  val parsed = split.map(_.toInt)

  def isGreaterThan(cur: String) = {
    val curV = new Version(cur)
    val z = parsed zip curV.parsed
    // For 1.3.0 against 1.2.9, the pair (3,2) is greater, so the result is true.
    z.takeWhile(p => (p._1 >= p._2)).exists(p => p._1 > p._2)
  }
}
