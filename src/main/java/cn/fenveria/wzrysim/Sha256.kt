package cn.fenveria.wzrysim

import java.security.MessageDigest

/** Lowercase hex SHA-256 of the text's UTF-8 bytes. */
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
