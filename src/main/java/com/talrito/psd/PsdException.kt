package com.talrito.psd

/** Exception raised by the PSD decoder. */
class PsdException(message: String) : Exception(message)
