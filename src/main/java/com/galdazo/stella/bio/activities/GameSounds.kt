/*
 * Pairs each game sound with its raw audio resource and a string resource. SCORE uses 0 as its
 * string.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.R

enum class GameSounds(val soundRes: Int, val stringRes: Int) {
    RELAX(R.raw.relax, R.string.relax),
    CONTRACT(R.raw.contract, R.string.contract),
    CONTRACT_HOLD(R.raw.contract_hold, R.string.contract_hold),
    QUICK_FLICK(R.raw.quick_flick, R.string.quick_flick),
    CONTRACT_STRONG(R.raw.contract_strong, R.string.contract_strong),
    SCORE(R.raw.score, 0)
}
