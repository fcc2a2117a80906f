package com.dalbedex.android_tv.data

/**
 * Model for connection configs.
 * The user can set connection scheme, url (like https://....)
 * or ip address and port of the host to connect.
 */
data class ConnectionConfigs (
        //"http" or "https"
        public var scheme: String,
        //full address of the host, scheme and port included
        public var url:String,
        //like "192.168.0.1"
        public var ip:String,
        //like "3500"
        public var port:String
)
