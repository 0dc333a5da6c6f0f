/*
 * Exposes a fixed programme's progress percentage as a function value returning a Float.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.epg.EpgProgram

internal class NowProgressPercent(private val nowProgram: EpgProgram) : () -> Float {
    override fun invoke(): Float = nowProgram.progressPercent
}
