package app.services;

/**
 * The states of the channel player, as it reports them in its state bundle
 * (RadioChannelPlayerService.EXTRA_RADIO_STATE).
 */
public enum RadioState {
	/**
	 * Nothing is playing and no connection is under way.
	 */
	RADIO_STATE_STOPPED,
	RADIO_STATE_CONNECTING,
	RADIO_STATE_BUFFERING,
	RADIO_STATE_PLAYING,
	RADIO_STATE_ERROR
}
