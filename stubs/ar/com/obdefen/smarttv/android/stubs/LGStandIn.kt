package ar.com.obdefen.smarttv.android.stubs

// PLACEHOLDER: replaced by the real stand-in.
object LGStandIn {
    fun start() {}
}
