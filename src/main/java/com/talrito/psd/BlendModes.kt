/*
 * Maps four-character mode keys to per-channel blend functions B(b, s) on backdrop b and source s
 * in 0..1. get yields null both for norm, pass and diss and for unknown keys, so supported is what
 * tells those three apart from unrecognised keys. Several entries reuse the shared screen,
 * hardLight, colorDodge and colorBurn lambdas.
 */
package com.talrito.psd

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * PSD 混合模式（Adobe 规范的 B(Cb,Cs)，通道归一化到 0..1）。
 */
object BlendModes {

    private val screen: (Float, Float) -> Float = { b, s -> b + s - b * s }
    private val multiply: (Float, Float) -> Float = { b, s -> b * s }

    /**
     * Below s = 0.5 the source is doubled into a multiply; above it, it is stretched to 0..1 and
     * screened. For example, b = 0.4 and s = 0.75 give screen(0.4, 0.5) = 0.7.
     */
    private val hardLight: (Float, Float) -> Float = { b, s ->
        if (s <= 0.5f) 2 * b * s else screen(b, 2 * s - 1)
    }
    /**
     * The guards keep b / (1 - s) from dividing by zero. For example, b = 0.5 and s = 0.75 give
     * 0.5 / 0.25 = 2, which is capped to 1.
     */
    private val colorDodge: (Float, Float) -> Float = { b, s ->
        if (b <= 0f) 0f else if (s >= 1f) 1f else min(1f, b / (1 - s))
    }
    private val colorBurn: (Float, Float) -> Float = { b, s ->
        if (b >= 1f) 1f else if (s <= 0f) 0f else 1f - min(1f, (1f - b) / s)
    }
    private val softLight: (Float, Float) -> Float = { b, s ->
        if (s <= 0.5f) {
            b - (1 - 2 * s) * b * (1 - b)
        } else {
            val d = if (b <= 0.25f) ((16 * b - 12) * b + 4) * b else sqrt(b)
            b + (2 * s - 1) * (d - b)
        }
    }

    private fun clamp(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v

    private val table: Map<String, (Float, Float) -> Float> = mapOf(
        "mul " to multiply,
        "scrn" to screen,
        "over" to { b, s -> hardLight(s, b) },
        "hLit" to hardLight,
        "sLit" to softLight,
        "dark" to { b, s -> min(b, s) },
        "lite" to { b, s -> max(b, s) },
        "diff" to { b, s -> abs(b - s) },
        "smud" to { b, s -> b + s - 2 * b * s },
        "div " to colorDodge,
        "idiv" to colorBurn,
        "lbrn" to { b, s -> clamp(b + s - 1) },
        "lddg" to { b, s -> clamp(b + s) },
        "vLit" to { b, s -> if (s <= 0.5f) colorBurn(b, 2 * s) else colorDodge(b, 2 * s - 1) },
        "lLit" to { b, s -> clamp(2 * s + b - 1) },
        "pLit" to { b, s -> if (s <= 0.5f) min(b, 2 * s) else max(b, 2 * s - 1) },
        "hMix" to { b, s -> if (b + s >= 1f) 1f else 0f },
        // 减去 / 划分
        "fsub" to { b, s -> clamp(b - s) },
        "fdiv" to { b, s -> if (s <= 0f) (if (b > 0f) 1f else 0f) else clamp(b / s) },
    )

    operator fun get(mode: String): ((Float, Float) -> Float)? = table[mode]

    /** 已知的混合模式（含 norm/pass/diss） */
    fun supported(mode: String): Boolean =
        mode == "norm" || mode == "pass" || mode == "diss" || table.containsKey(mode)
}
