package com.seldafen.tunnel.identity

import java.io.IOException

/** Thrown when a request is not on the report queue's route. */
class NotReportRoute : IOException("not the report queue's route")
