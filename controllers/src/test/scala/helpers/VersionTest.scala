/*
 * Checks Version's ordering and its refusal of strings without three parts.
 */
package helpers

import org.junit.Test
import org.junit.Assert._

class VersionTest {

  @Test def comparesPartsFromTheLeft(): Unit = {
    assertTrue(new Version("1.3.0").isGreaterThan("1.2.9"))
    // 10 beats 9 here, so parts are compared as numbers, not as text.
    assertTrue(new Version("1.2.10").isGreaterThan("1.2.9"))
    assertFalse(new Version("1.2.9").isGreaterThan("1.3.0"))
    assertFalse(new Version("1.2.0").isGreaterThan("1.2.0"))
  }

  @Test(expected = classOf[Exception]) def refusesOtherShapes(): Unit = new Version("1.2")
}
