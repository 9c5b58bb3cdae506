package helpers

/**
  * Hashing-Helper
  * Supports: SHA1, SHA256, MD5
  */
object Hash {

    import java.security.MessageDigest

    /**
      * Hashes a string to sha1
      *
      * @param text The string thats to be hashed
      * @return The sha1-hash of the string
      */
    def sha1(text: String): String = {
        val md: MessageDigest = MessageDigest.getInstance("SHA")
        this.hash(text, md)
    }

    /**
      * Hashes a string to sha256
      *
      * @param text The string thats to be hashed
      * @return The sha256-hash of the string
      */
    def sha256(text: String): String = {
        val md: MessageDigest = MessageDigest.getInstance("SHA-256")
        this.hash(text, md)
    }

    /**
      * Hashes a string to md5
      *
      * @param text The string thats to be hashed
      * @return The md5-hash of the string
      */
    def md5(text: String): String = {
        val md: MessageDigest = MessageDigest.getInstance("MD5")
        this.hash(text, md)
    }

    /**
      * Hashes a string with a given MessageDigest
      *
      * @param text The string thats to be hashed
      * @param md   The MessageDigest to be used for hashing
      * @return The hashed string
      */
    def hash(text: String, md: MessageDigest): String = {
        md.update(text.getBytes("UTF-8"))
        val digest: Array[Byte] = md.digest()
        digest.map("%02X".format(_)).mkString
    }
}
