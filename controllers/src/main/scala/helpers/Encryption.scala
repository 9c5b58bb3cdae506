package helpers

/**
  * Encryption-Helper
  * AES/ECB/PKCS5Padding
  */
object Encryption {

    import javax.crypto.Cipher
    import javax.crypto.spec.SecretKeySpec
    import javax.crypto.BadPaddingException
    import javax.crypto.IllegalBlockSizeException
    import org.apache.commons.codec.binary.Base64
    import java.security.MessageDigest

    /**
      * Salt for more security
      */
    private val SALT: String = "<SALT_PLACEHOLDER>"

    /**
      * Creates the Cipher for AES/ECB/PKCS5Padding
      *
      * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
      * @param key  The key for en- or decryption
      * @return The Cipher
      */
    def getCipher(mode: Int, key: String): Cipher = {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, this.keyToSpec(key))
        cipher
    }

    /**
      * Encrypt data
      *
      * @param key   The key for encrypting
      * @param value The value to encrypt
      * @return The encrypted string
      */
    def encrypt(key: String, value: String): String = {
        val cipher = this.getCipher(Cipher.ENCRYPT_MODE, key)
        Base64.encodeBase64String(cipher.doFinal(value.getBytes("UTF-8")))
    }

    /**
      * Decrypt data
      *
      * @param key            The key for decrypting
      * @param encryptedValue The encrypted value
      * @return Some: The decrypted string, None if the key was wrong
      */
    def decrypt(key: String, encryptedValue: String): Option[String] = {
        val cipher = this.getCipher(Cipher.DECRYPT_MODE, key)
        try {
            Some(new String(cipher.doFinal(Base64.decodeBase64(encryptedValue)), "UTF-8"))
        } catch {
            case e: IllegalBlockSizeException =>
                None
            case e: BadPaddingException =>
                None
        }
    }

    /**
      * Creates a valid AES-key from string
      * Uses a salt and sha1 for this
      *
      * @param key The string-key
      * @return SecretKeySpec for AES
      */
    def keyToSpec(key: String): SecretKeySpec = {
        var keyBytes: Array[Byte] = (SALT + key).getBytes("UTF-8")
        val sha: MessageDigest = MessageDigest.getInstance("SHA-1")
        keyBytes = sha.digest(keyBytes)
        keyBytes = keyBytes.take(16)
        new SecretKeySpec(keyBytes, "AES")
    }

}
