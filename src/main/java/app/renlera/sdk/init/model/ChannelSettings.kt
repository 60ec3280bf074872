package app.renlera.sdk.init.model

/**
 * Settings of a channel, carried by InitConfig; nothing reads a member yet.
 */
class ChannelSettings
