// Stand-in for VK ID's access token (com.vk.id:vkid), which no registry serves.
package com.vk.id

class AccessToken(val token: String, val userID: Long, val expireTime: Long)
