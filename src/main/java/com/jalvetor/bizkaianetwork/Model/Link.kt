package com.jalvetor.bizkaianetwork.Model

/**
 * A link shared in a conversation (Conversation.shared_links).
 */
data class Link(var url: String?)
