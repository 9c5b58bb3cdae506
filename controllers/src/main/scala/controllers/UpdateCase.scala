/*
 * Immutable value holding one version string, with structural equality.
 */
package controllers

case class UpdateCase(version: String)
