package quavonix.british.radio.ws;

/**
 * Shows track info using only the item's title and description, with artist, album, year and
 * Shoutcast fields left empty.
 */
final class Radio46204$17 implements Runnable {
	final Radio46204 radio;
	final AudioItem item;
	
	Radio46204$17(Radio46204 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio46204.access$5300(this.radio);
		Radio46204.access$5500(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio46204.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
