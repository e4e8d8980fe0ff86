/*
 * An in-app entry: an action plus resource ids for its name, description and icon.
 */
package com.galdazo.stella.bio.adapters

class InternalApp(val action: () -> Unit,
                  val name: Int,
                  val descr: Int,
                  val icon: Int)
