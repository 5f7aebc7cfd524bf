package com.talrito.psd

/** A file linked or embedded in the PSD (lnk2/lnkD/lnk3/lnkE); data is null when not embedded. */
class LinkedFile(val id: String, val type: String, val name: String, val fileType: String, val data: ByteArray?)
