package com.seldafen.app.account.ip

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Одно представление экрана IP. Внешняя переменная — `state`; `actions` —
 * список разрешённых действий; `show` — флаг показа. Числовые поля —
 * `Long?`/`Int?`: значения может не быть.
 */
class IpViewOut(
    val show: Boolean,
    val state: IpState,
    val address: String?,
    val city: String?,
    val endsAt: Long?,
    val endsInDays: Int?,
    val holdUntil: Long?,
    val nextNewAt: Long?,
    val actions: List<IpAction>,
    val manageUrl: String?,
    val note: String? = null,
) {
    // Не data-class: поля (в том числе address) не попадают в строковое
    // представление.
    override fun toString(): String = "IpViewOut(..)"

    /** Разрешено ли сейчас действие/кнопка [a]. */
    fun has(a: IpAction): Boolean = a in actions

    companion object {
        /**
         * Разбирает объект `ip`. Возвращает `null`, если `state` отсутствует
         * или не из [IpState], а также если нет булева `show`.
         */
        fun parse(o: JsonObject): IpViewOut? {
            // The state is checked first, so a bad `state` returns before any other field is read.
            val state = IpState.of(o.str("state")) ?: return null
            // The `return null` inside this argument list exits parse itself, so a missing `show`
            // yields no object at all rather than one with a default flag.
            return IpViewOut(
                // Без булева `show` разбор не удаётся.
                show = (o["show"] as? JsonPrimitive)?.booleanOrNull ?: return null,
                state = state,
                address = o.str("address"),
                city = o.str("city"),
                endsAt = o.long("ends_at"),
                // Число берём только из не-строкового JSON-значения: строка
                // ("6") даёт null.
                endsInDays = (o["ends_in_days"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull,
                holdUntil = o.long("hold_until"),
                nextNewAt = o.long("next_new_at"),
                actions = (o["actions"] as? JsonArray).orEmpty().mapNotNull {
                    // Non-primitive elements reach IpAction.of as null, and every null it yields
                    // is dropped, so a missing or non-array `actions` gives an empty list rather
                    // than failing the parse.
                    IpAction.of((it as? JsonPrimitive)?.contentOrNull)
                },
                manageUrl = o.str("manage_url"),
                note = o.str("note"),
            )
        }
    }
}
