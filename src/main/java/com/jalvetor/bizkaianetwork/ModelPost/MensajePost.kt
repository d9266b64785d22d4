/*
 * Carries a nullable message body with resource_id, reply_to_message_id, image and file strings.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class MensajePost(
    var body: String?,
    var resource_id: String?,
    var reply_to_message_id: String?,
    var image: String?,
    var file: String?
)
