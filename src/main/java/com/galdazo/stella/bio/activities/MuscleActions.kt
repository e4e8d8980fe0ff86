/*
 * Pairs each muscle action with a sound resource and a display string resource.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.R

@Suppress("EnumEntryName")
enum class MuscleActions(val soundRes: Int, val stringRes: Int) {
    RELAX(R.raw.relax, R.string.relax),
    CONTRACT(R.raw.contract, R.string.contract),
    CONTRACT_HOLD(R.raw.contract_hold, R.string.contract_hold),
    QUICK_FLICK(R.raw.quick_flick, R.string.quick_flick),
    CONTRACT_STRONG(R.raw.contract_strong, R.string.contract_strong)

}
