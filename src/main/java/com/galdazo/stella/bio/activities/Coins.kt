/*
 * Coin tiers, each tied to the drawable shown for it.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.R

enum class Coins(val res: Int) {
    GOLD(R.drawable.coin_gold),
    SILVER(R.drawable.coin_silver),
    BRONZE(R.drawable.coin_brown),
}
