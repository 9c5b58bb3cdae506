/*
 * Supplies an implicit Play JSON writer for untyped values, picking the JSON form by matching the
 * runtime type in order; the first matching case wins, so the catch-all must stay last.
 */
package helpers

import java.math.{BigDecimal => JBigDecimal, BigInteger}
import java.sql.{Date, Timestamp}

import play.api.libs.json.Writes._
import play.api.libs.json._

/**
  * Any JSON-Writer
  */
object AnyWriter {
    /**
      * Implicit maps any to a JsValue
      */
    implicit val anyValWriter: Writes[Any] = Writes {
        case null => JsNull
        case None => JsNull
        case string: String => JsString(string)
        case int: Int => JsNumber(int)
        case long: Long => JsNumber(long)
        case double: Double => JsNumber(double)
        case float: Float => JsNumber(float)
        case bigInteger: BigInteger => JsNumber(BigDecimal(bigInteger))
        // Written as a string so that the exact decimal digits survive.
        case bigDecimal: JBigDecimal => JsString(bigDecimal.toString)
        case short: Short => JsNumber(short.toInt)
        case boolean: Boolean => JsBoolean(boolean)
        case timestamp: Timestamp => JsString(timestamp.toString.split("\\.")(0))
        case date: Date => JsString(date.toString)
        case Some(int: Int) => JsNumber(int)
        // Other wrapped values become text, e.g. Some(2L) gives the string "2".
        case Some(value: AnyRef) => JsString(value.toString)
        case x: AnyRef => JsString(x.toString)
    }
}
