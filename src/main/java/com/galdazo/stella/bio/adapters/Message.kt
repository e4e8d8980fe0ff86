/*
 * One message entry: title, body, optional icon source and click action.
 */
package com.galdazo.stella.bio.adapters

class Message(val title: String, val content: String, val icon: String? = null, val action: (() -> Unit)? = null)
