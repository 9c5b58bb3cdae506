package controllers

/**
  * Exception for update errors
  */
case class UpdateException(message: String) extends Exception(message)
