/*
 * A single top-level logging category, tagged CONSENT, for consent messages.
 */
package com.drabenex.xmediator.consent

import com.drabenex.xmediator.core.utils.logging.Category

val ConsentLog = Category("CONSENT")
