/*
 * Forwards each Meta to the single registered listener; when no listener is set, update does
 * nothing.
 */
package se.evrato.communicator.request;

public class MetaUpdater {

	private MetaUpdateListener listener;
	
	public void setListener(MetaUpdateListener listner) {
		this.listener = listner;
	}
	
	public void update(Meta meta) {
		if (listener != null)
			listener.onMetaUpdated(meta);
	}
	
	public interface MetaUpdateListener {
		
		void onMetaUpdated(Meta meta);
	}
}
