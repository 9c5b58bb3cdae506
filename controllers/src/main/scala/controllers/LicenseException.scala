package controllers

/**
  * Exception for license errors
  */
case class LicenseException(message: String) extends Exception(message)
