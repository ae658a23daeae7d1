/*
 * Queues serialized tracking actions and sends them over HTTP to the configured tracking URL,
 * either at once on the caller's thread or in batches from a background daemon thread. send turns
 * an action into a transmission item and either transmits it directly under the sync lock or
 * appends it to the in-memory buffer. The worker in handleQueue drains that buffer through
 * transmitItems, nextChunk and transmitChunk. The buffer list is also the monitor the worker waits
 * on and that flush(false) notifies. Pending items outlive a restart through SharedPreferences:
 * the constructor reloads and deletes the stored copy, and stop ends the worker and writes the
 * remaining buffer back under keys prefixed by the session's tracker URL.
 */
package de.briritra.tracker.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.briritra.tracker.NMAppAction;
import de.briritra.tracker.NMAppResult;
import de.briritra.tracker.cfg.INMAppConst;
import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.cfg.NMAppMode;
import de.briritra.tracker.param.NMAppAutoValue;
import de.briritra.tracker.session.NMAppSession;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;
import de.briritra.tracker.util.NMSIDUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class NMTrackingTransmitter {

  public static final String PARAM_CLICK_DEFAULT = "nmappclick";
  
  /**
   * Key suffixes for the persisted buffer. An item with index n is stored as "<trackerURL>-<n>"
   * plus one suffix, and the item count as "<trackerURL>.count"; for tracker URL "u", the second
   * item's payload key is "u-2.payload".
   */
  private static final String SUFFIX_PAYLOAD = ".payload";
  private static final String SUFFIX_METHOD = ".method";
  private static final String SUFFIX_TIMESTAMP = ".timestamp";
  private static final String SUFFIX_COUNT = ".count";

  /**
   * Used as a monitor by send, storeBuffer and stop, and supplies the tracker URL, the session IDs
   * and the last action and last transmitted timestamps.
   */
  private final NMAppSession m_oSession;
  /**
   * Pending items in queue order, oldest at the front. Its own monitor guards every access, and
   * the worker thread waits on it between passes.
   */
  private final LinkedList<NMTransmissionItem> m_oTransmissionBuffer = new LinkedList<NMTransmissionItem>();
  /**
   * Held by the worker for each transmit pass and by synchronous sends and flushes, so a
   * synchronous transmission never overlaps a worker pass.
   */
  private final ReentrantLock m_oSyncLock = new ReentrantLock();
  private final INMHttpClient m_oHttpClient;
  private final NMAppConfig m_oConfiguration;
  /**
   * Milliseconds subtracted from the device clock before the seconds value is written into the
   * NETMIND_SID cookie.
   */
  private final long m_nTimeShift;
  /**
   * Becomes true once an action inside a running session actually carried the auto location, so
   * the Once setting adds it no more.
   */
  private boolean m_bLocationSent; 
  private Thread m_oTransmissionThread;
  /**
   * Session ID read from the most recent chunk response. transmitChunk resets it to null first,
   * and transmitItems stores it in the session together with the last transmitted timestamp.
   */
  private String m_strLastNetmindSID;
  /**
   * Guards creating, replacing and stopping the worker thread.
   */
  private final Object m_oThreadLock = new Object(); 
  
  public NMTrackingTransmitter(Context cntContext,
                               INMHttpClient oHttpClient,
                               NMAppConfig oConfiguration,
                               long nTimeShift,
                               NMAppSession oSession) {
    
    this.m_oHttpClient = oHttpClient;
    this.m_oConfiguration = oConfiguration;
    this.m_nTimeShift = nTimeShift;
    this.m_oSession = oSession;
    // Restored items must be in the buffer before the worker starts, so it sees them on its first
    // pass; checkTransmissionThread still starts a worker only in Buffered mode.
    this.loadBuffer(cntContext);
    if (this.m_oTransmissionBuffer.size() > 0) this.checkTransmissionThread();
  }
  
  /**
   * Reads the stored count, then each numbered entry. An entry lacking its payload or method, or
   * with a timestamp of zero or less, is skipped, so the count is only an upper bound. Any
   * exception stops the loop and keeps the items read so far. The finally block then deletes this
   * tracker's stored entries whether or not loading worked, so a persisted buffer is loaded at
   * most once.
   */
  protected void loadBuffer(final Context cntContext) {
    final SharedPreferences spsBufferItems = cntContext.getSharedPreferences(INMAppConst.ACTION_BUFFER, Context.MODE_PRIVATE);
    try {
      final int nSize = spsBufferItems.getInt(this.getBufferPrefix() + NMTrackingTransmitter.SUFFIX_COUNT, 0);
      if (NMLogger.isLoggable(NMLogTag.Transfer, Log.INFO)) NMLogger.i(NMLogTag.Transfer, "Items in persistent buffer: " + nSize);
      synchronized(this.m_oTransmissionBuffer) {
        this.m_oTransmissionBuffer.clear();
        // Indices run from 1 to match the numbering written by storeBuffer.
        for (int nIndex = 1; nIndex <= nSize; nIndex++) {
          final String strPrefix = this.getBufferPrefix(nIndex);
          final String strPayload = spsBufferItems.getString(strPrefix + NMTrackingTransmitter.SUFFIX_PAYLOAD, null);
          if (strPayload == null) continue;
          final String strMethod = spsBufferItems.getString(strPrefix + NMTrackingTransmitter.SUFFIX_METHOD, null);
          if (strMethod == null) continue;
          final long nTimestamp = spsBufferItems.getLong(strPrefix + NMTrackingTransmitter.SUFFIX_TIMESTAMP, 0);
          if (nTimestamp <= 0) continue;
          // valueOf throws for an unknown method name, and the outer catch then ends loading for
          // all remaining entries.
          final NMTransmissionItem oNewItem = new NMTransmissionItem(nTimestamp, strPayload, NMAppMethod.valueOf(strMethod));
          m_oTransmissionBuffer.add(oNewItem);
        }
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.INFO)) {
          NMLogger.i(NMLogTag.Transfer, "Items loaded from persistent buffer: " + this.m_oTransmissionBuffer.size());
        }
      }
    } catch (final Exception e) { ; }
    finally {
      try {
        SharedPreferences.Editor speBufferItems = spsBufferItems.edit();
        this.removeBuffer(spsBufferItems, speBufferItems);
        speBufferItems.commit();
      } catch (final Exception e) {
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.WARN)) {
          NMLogger.w(NMLogTag.Transfer, "Could not clean buffer for " + this.getBufferPrefix());
        }
      }
    }
  }

  /**
   * Only records the deletions in the caller's editor; nothing changes in the preferences until
   * the caller commits.
   */
  protected void removeBuffer(final SharedPreferences spsBufferItems, final SharedPreferences.Editor speBufferItems) {
    final Map<String, ?> oEntries = spsBufferItems.getAll();
    final String strPrefix = this.getBufferPrefix();
    // Only this tracker URL's count and numbered items are removed, not those of a longer URL.
    for (final String strKey : oEntries.keySet()) {
      if (strKey.equals(strPrefix + NMTrackingTransmitter.SUFFIX_COUNT) || strKey.startsWith(strPrefix + "-")) speBufferItems.remove(strKey);
    }
  }
  
  /**
   * Rewrites this tracker's stored buffer completely: stale keys are removed, items are written
   * numbered from 1 in buffer order, then the count is written. Android applies an editor's
   * removals before its puts, so the new keys survive the removal of old keys with the same names.
   * Any exception yields BufferDropped and leaves the in-memory buffer untouched.
   */
  protected NMAppResult storeBuffer(final Context cntContext) {
    NMAppResult nResult = NMAppResult.Success;
    try {
      synchronized(this.m_oSession) {
        final SharedPreferences spsBufferItems = cntContext.getSharedPreferences(INMAppConst.ACTION_BUFFER, Context.MODE_PRIVATE);
        synchronized(this.m_oTransmissionBuffer) {
          final SharedPreferences.Editor speBufferItems = spsBufferItems.edit();
          this.removeBuffer(spsBufferItems, speBufferItems);
          // With three buffered items this writes indices 1, 2 and 3 and a count of 3.
          int nIndex = 1;
          for (final NMTransmissionItem oItem : this.m_oTransmissionBuffer) {
            final String strPrefix = this.getBufferPrefix(nIndex++);
            speBufferItems.putLong(strPrefix + NMTrackingTransmitter.SUFFIX_TIMESTAMP, oItem.getTimestamp());
            speBufferItems.putString(strPrefix + NMTrackingTransmitter.SUFFIX_PAYLOAD, oItem.getPayload());
            speBufferItems.putString(strPrefix + NMTrackingTransmitter.SUFFIX_METHOD, oItem.getMethod().name());
          }
          speBufferItems.putInt(this.getBufferPrefix() + NMTrackingTransmitter.SUFFIX_COUNT, this.m_oTransmissionBuffer.size());
          speBufferItems.commit();
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.INFO)) {
            NMLogger.i(NMLogTag.Transfer, "Stored " + this.m_oTransmissionBuffer.size() + " items for " + this.getBufferPrefix());
          }
        }
      }
    } catch (Exception e) {
      nResult = NMAppResult.BufferDropped;
    }
    return nResult;
  }
  
  /**
   * Starts a worker only in Buffered mode and only if none is alive. It is a low-priority daemon
   * thread, so it does not keep the process alive; it is named only when debug logging is on.
   */
  protected void checkTransmissionThread() {
    synchronized (this.m_oThreadLock) {
      if (this.m_oConfiguration.getMode() == NMAppMode.Buffered && (this.m_oTransmissionThread == null || !this.m_oTransmissionThread.isAlive())) {
        this.m_oTransmissionThread = new Thread(new Runnable() { public void run() { handleQueue(); } });
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
          this.m_oTransmissionThread.setName("NMTrackingTransmitter (" + this.m_oSession.getTrackerURL() + ")");  
        }
        this.m_oTransmissionThread.setPriority(Thread.MIN_PRIORITY);
        this.m_oTransmissionThread.setDaemon(true);
        this.m_oTransmissionThread.start();
      }
    }
  }
  
  /**
   * Each pass takes the sync lock, copies the buffer, transmits the copy, then waits on the buffer
   * monitor until notified or until the flush interval ends. An interrupt during lockInterruptibly
   * or during the wait ends the loop, and stop relies on this.
   */
  protected void handleQueue() {
    if (NMLogger.isLoggable(NMLogTag.Transfer, Log.INFO)) {
      NMLogger.i(NMLogTag.Transfer, "Transmission thread started");
    }
    while (!Thread.interrupted()) {
      try {
        this.m_oSyncLock.lockInterruptibly();
        LinkedList<NMTransmissionItem> oSnapshot = null;
        try {
          synchronized (this.m_oTransmissionBuffer) {
            if (this.m_oTransmissionBuffer.size() > 0) {
              // A copy is taken because nextChunk removes items from both the list it gets and the
              // buffer. Failed items are put back into the buffer by transmitItems.
              oSnapshot = new LinkedList<NMTransmissionItem>(this.m_oTransmissionBuffer);
            }
          }
        } catch (final Exception e) {
          oSnapshot = null;
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.ERROR)) {
            NMLogger.e(NMLogTag.Transfer, "Error in async queue handling", e);
          }
        }
        if (oSnapshot != null) {
          try {
            final NMAppResult nResult = this.transmitItems(oSnapshot, false);
            if (NMLogger.isLoggable(NMLogTag.Transfer, Log.VERBOSE)) {
              NMLogger.v(NMLogTag.Transfer, "Transfer result for " + oSnapshot.size() + ": " + nResult);
            }
          } catch (final Exception e) {
            if (NMLogger.isLoggable(NMLogTag.Transfer, Log.ERROR)) {
              NMLogger.e(NMLogTag.Transfer, "Error in async queue handling", e);
            }
          } 
        }
        final long nFlushInterval = this.m_oConfiguration.getBufferFlushInterval();
        synchronized (this.m_oTransmissionBuffer) {
          // The sync lock is released only while the buffer monitor is held. A notify from
          // flush(false) needs that monitor, so it cannot arrive between the unlock and the wait
          // and be missed.
          this.m_oSyncLock.unlock();
          // An interval of zero or less means the worker sleeps until flush(false) wakes it.
          if (nFlushInterval > 0) this.m_oTransmissionBuffer.wait(this.m_oConfiguration.getBufferFlushInterval());
          else this.m_oTransmissionBuffer.wait();
        }
      } catch (InterruptedException e) {
        // interruption stops the transmission thread
        break;
      }
      finally {
        // Releases the sync lock on exits that happen before the explicit unlock above.
        if (this.m_oSyncLock.isHeldByCurrentThread()) this.m_oSyncLock.unlock();
      }
    }
    if (NMLogger.isLoggable(NMLogTag.Transfer, Log.INFO)) {
      NMLogger.i(NMLogTag.Transfer, "Transmission thread stopped");
    }
  }
  
  /**
   * Splits the list into chunks of the configured size, or one chunk of everything when that size
   * is zero or less. Sending stops at the first failed chunk. For example, 7 items with chunk size
   * 3 are sent as 3, 3 and 1. Items not yet taken stay in the buffer, because nextChunk removes
   * only the items it takes.
   */
  private NMAppResult transmitItems(final LinkedList<NMTransmissionItem> oItems, final boolean bSync) {
    NMAppResult nResult = NMAppResult.Success;
    int nChunkSize = oItems.size();
    int nUsedChunkSize = this.m_oConfiguration.getChunkSize();
    if (nUsedChunkSize > 0) nChunkSize = nUsedChunkSize;
    while (nResult == NMAppResult.Success && oItems.size() > 0) {
      final LinkedList<NMTransmissionItem> oChunk = this.nextChunk(oItems, nChunkSize);
      final int nSize = oChunk.size();
      // A chunk is empty only when every remaining item had expired; those items were also removed
      // from oItems, which ends the loop.
      if (nSize > 0) {
        nResult = this.transmitChunk(oChunk);
        // On an asynchronous failure in Buffered mode, the chunk goes back to the front of the
        // buffer from its last item to its first, which keeps its order. Items that no longer fit
        // under the buffer size are lost, and the buffer is then sorted by the items' natural
        // order. A synchronous failure puts nothing back.
        if (!bSync && this.m_oConfiguration.getMode() == NMAppMode.Buffered && nResult != NMAppResult.Success) {
          synchronized (m_oTransmissionBuffer) {
            while (oChunk.size() > 0 && this.m_oTransmissionBuffer.size() < this.m_oConfiguration.getBufferSize()) {
              this.m_oTransmissionBuffer.addFirst(oChunk.getLast());
              oChunk.removeLast();
            }
            Collections.sort(this.m_oTransmissionBuffer);
          }
        } else if (nResult == NMAppResult.Success && oChunk.size() > 0) {
          final NMTransmissionItem oLast = oChunk.getLast();
          // The timestamp of a successful chunk's last item, with the session ID from the
          // response, becomes the session's last transmitted action, which nextChunk uses for its
          // session timeout check.
          this.m_oSession.setLastTransmittedAction(oLast.getTimestamp(), this.m_strLastNetmindSID);
        }
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.VERBOSE)) {
          NMLogger.v(NMLogTag.Transfer, "Transmission result of chunk with size " + nSize + ": " + nResult);
        }
      }
    }
    if (NMLogger.isLoggable(NMLogTag.Transfer, Log.VERBOSE)) {
      NMLogger.v(NMLogTag.Transfer, "Session state after transmission with result " + nResult + ": " + this.m_oSession);
    }
    return nResult;
  }
  
  /**
   * Takes items from the front of the list until the chunk is full. Items older than the buffer
   * retention time, measured from now, are dropped from both the list and the buffer. A chunk ends
   * when the next item uses a different HTTP method.
   */
  private LinkedList<NMTransmissionItem> nextChunk(final LinkedList<NMTransmissionItem> oItems, int nChunkSize) {
    final LinkedList<NMTransmissionItem> oResult = new LinkedList<NMTransmissionItem>();
    NMAppMethod nMethod = null;
    synchronized (this.m_oTransmissionBuffer) {
      while (oItems.size() > 0 && oResult.size() < nChunkSize) {
        final NMTransmissionItem oItem = oItems.getFirst();
        if ((System.currentTimeMillis() - oItem.getTimestamp()) > this.m_oConfiguration.getBufferRetention()) {
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
            NMLogger.d(NMLogTag.Transfer, "Dropping outdated item " + oItem);
          }
          this.m_oTransmissionBuffer.remove(oItem);
          oItems.removeFirst();
          continue;
        }
        if (nMethod != null && nMethod != oItem.getMethod()) break;
        long nTimeSinceLastRequest = 0;
        if (this.m_oSession.getLastTransmittedAction() != null) {
          nTimeSinceLastRequest = oItem.getTimestamp() - this.m_oSession.getLastTransmittedAction();
        }
        // Example with a timeout of 1,800,000 ms: last transmitted 1,000,000 and item 3,000,000
        // give a gap of 2,000,000, which exceeds the timeout. If the chunk already holds items, it
        // ends before this one; if the item would be first, the session is reset and the item
        // starts the new session.
        if (nTimeSinceLastRequest > this.m_oConfiguration.getSessionTimeout()) {
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
            NMLogger.d(NMLogTag.Transfer, "Time difference " + nTimeSinceLastRequest +
                                          " exceeds session timeout " + this.m_oConfiguration.getSessionTimeout());
          }
          if (oResult.size() > 0) break;
          this.m_oSession.reset();
        }
        oResult.add(oItem);
        this.m_oTransmissionBuffer.remove(oItem);
        oItems.removeFirst();
        nMethod = oItem.getMethod();
      }
    }
    // Sorts the chunk by the items' natural order before sending.
    Collections.sort(oResult);
    return oResult;
  }
  
  /**
   * Sends every payload of the chunk as a list under the single action parameter. The request uses
   * the last item's method; nextChunk makes all items in a chunk share one. A missing status
   * counts as 200. Any code below 500 except 401 counts as success, so a 404 is not retried, and
   * the session ID is read from the response cookies. A code of 500 or higher, a 401, or any
   * exception gives TransmissionFailed.
   */
  private NMAppResult transmitChunk(final List<NMTransmissionItem> oItems) {
    NMAppResult nResult = NMAppResult.Success;
    this.m_strLastNetmindSID = null;
    if (oItems != null && oItems.size() > 0) {
      final List<String> oPayloads = new ArrayList<String>(oItems.size());
      NMAppMethod nMethod = this.m_oConfiguration.getTransmissionMethod();
      for (final NMTransmissionItem oItem : oItems ) {
        oPayloads.add(oItem.getPayload());
        nMethod = oItem.getMethod();
      }
      final Map<String, Object> oRequestParams = new TreeMap<String, Object>();
      oRequestParams.put(this.m_oConfiguration.getActionParameter(), oPayloads);
      try {
        final List<NMHttpCookie> lstCookies = getSessionCookies();
        final INMHttpResponse hrResponse = this.m_oHttpClient.openUrl(this.m_oConfiguration.getTrackingURL(),
                                                                      nMethod,
                                                                      this.m_oConfiguration.getTrackerUser(),
                                                                      this.m_oConfiguration.getTrackerPassword(),
                                                                      oRequestParams,
                                                                      INMAppConst.HTTP_ENCODING,
                                                                      this.m_oConfiguration.getActionEncoding(),
                                                                      lstCookies,
                                                                      this.m_oConfiguration.getTransmissionTimeout());
        final NMHttpStatus hsStatus = hrResponse.getStatus();
        this.m_oHttpClient.consumeContent(hrResponse);
        final int nStatusCode = hsStatus != null ? hsStatus.getStatusCode() : HttpURLConnection.HTTP_OK;
        if (nStatusCode == HttpURLConnection.HTTP_OK) {
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.VERBOSE)) {
            NMLogger.v(NMLogTag.Transfer, "Response for chunk from " + this.m_oConfiguration.getTrackingURL() + ": " + hsStatus);
          }
        } else if (NMLogger.isLoggable(NMLogTag.Transfer, Log.WARN)) {
          NMLogger.w(NMLogTag.Transfer, "Response for chunk from " + this.m_oConfiguration.getTrackingURL() + ": " + hsStatus);
        }
        if (nStatusCode < HttpURLConnection.HTTP_INTERNAL_ERROR && nStatusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
          this.m_strLastNetmindSID = getNetmindSID(hrResponse);
        } else {
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.WARN)) {
            NMLogger.w(NMLogTag.Transfer, "Transmission failed with status " + nStatusCode + " (" + hsStatus.getReasonPhrase() + ")");
          }
          nResult = NMAppResult.TransmissionFailed;
        }
      } catch (final Exception e) {
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.WARN)) {
          NMLogger.w(NMLogTag.Transfer, "Could not send chunk", e);
        }
        nResult = NMAppResult.TransmissionFailed;
      }
    }
    return nResult;
  }

  /**
   * Builds NETMIND_SID as the session ID, a dash, and the tracker-clock seconds zero-padded to 10
   * digits. For example, ID "abc", a clock of 123,456,789 ms and a shift of 0 give
   * "abc-0000123456". NETMIND_PERMSID carries the permanent ID unchanged. It returns null, not an
   * empty list, when neither ID exists. Both IDs are read under the session's state lock so they
   * form one consistent pair.
   */
  private List<NMHttpCookie> getSessionCookies() {
    NMHttpCookie nmcSession = null;
    NMHttpCookie nmcPermSession = null;
    List<NMHttpCookie> lstCookies = null;
    synchronized(this.m_oSession.getStateLock()) {
      final String strSession = this.m_oSession.getNetmindSID();
      final String strPermSession = this.m_oSession.getNetmindPermSID();
      if (strSession != null) {
        final long nTrackerSeconds = (System.currentTimeMillis() - this.m_nTimeShift) / 1000;
        final String strCookieValue = String.format(Locale.US, "%s-%010d", strSession, nTrackerSeconds);
        nmcSession = new NMHttpCookie("NETMIND_SID", strCookieValue);
      }
      if (strPermSession != null) {
        nmcPermSession = new NMHttpCookie("NETMIND_PERMSID", strPermSession);
      }
      if (nmcSession != null || nmcPermSession != null) {
        lstCookies = new ArrayList<NMHttpCookie>(2);
        if (nmcSession != null) {
          lstCookies.add(nmcSession);
        }
        if (nmcPermSession != null) {
          lstCookies.add(nmcPermSession);
        }
      }
    }
    return lstCookies;
  }

  // Extracts the plain session ID from the NETMIND_SID cookie of the response
  private String getNetmindSID(final INMHttpResponse hrResponse) {
    String strSession = null;
    final NMHttpCookie nmcSession = this.m_oHttpClient.getCookie(hrResponse, "NETMIND_SID");
    if (nmcSession != null) {
      final String strCookieValue = nmcSession.getValue();
      strSession = NMSIDUtils.getPlainSID(strCookieValue);
    }
    return strSession;
  }
  
  /**
   * Keys are prefixed by the tracker URL, so several trackers can share one preferences file
   * without touching each other's entries.
   */
  protected String getBufferPrefix() {
    return this.m_oSession.getTrackerURL();
  }
  
  protected String getBufferPrefix(final int nIndex) {
    // For example, prefix "u" and index 3 give "u-3".
    return String.format("%s-%d", this.getBufferPrefix(), nIndex);
  }
  
  /**
   * Interrupts the worker and waits for it to end; if that wait is itself interrupted, it goes on
   * anyway. It then persists the buffer and clears it. The locks are taken in the same order as in
   * send, session before buffer. A later send starts a new worker through checkTransmissionThread.
   */
  public NMAppResult stop(final Context cntContext) {
    NMAppResult nResult = NMAppResult.Success;
    synchronized (this.m_oThreadLock) {
      if (this.m_oTransmissionThread != null && this.m_oTransmissionThread.isAlive()) {
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) NMLogger.d(NMLogTag.Transfer, "Stopping transmission thread");
        this.m_oTransmissionThread.interrupt();
        try {
          this.m_oTransmissionThread.join();
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) NMLogger.d(NMLogTag.Transfer, "Transmission thread did stop");
        } catch (final InterruptedException e) {
          if (NMLogger.isLoggable(NMLogTag.Transfer, Log.WARN)) {
            NMLogger.w(NMLogTag.Transfer, "Interrupted while waiting for transmission thread to die", e);
          }
        }
      }
      this.m_oTransmissionThread = null;
      synchronized(this.m_oSession) {
        synchronized (this.m_oTransmissionBuffer) {
          nResult = this.storeBuffer(cntContext);
          this.m_oTransmissionBuffer.clear();
        }
      }
    }
    return nResult;
  }

  public NMAppResult send(final NMAppAction oAction, final NMAppMethod nMethod, boolean bSync) {
    NMAppResult nResult = NMAppResult.Success;
    
    // Sync mode forces every send to be synchronous.
    bSync = bSync || this.m_oConfiguration.getMode() == NMAppMode.Sync;
    
    this.checkTransmissionThread();
    synchronized (this.m_oSession) {
      try {
        final Long nLastTimestamp; 
        if (oAction.getTimestamp() == null) {
          oAction.setTimestamp(System.currentTimeMillis());
        }
        nLastTimestamp = this.m_oSession.getLastAction();
        // With no earlier action, or one older than the session timeout, the action gets the full
        // set of automatic values for a new session; otherwise it gets the reduced set, plus the
        // location once if so configured.
        if (nLastTimestamp == null || System.currentTimeMillis() - nLastTimestamp.longValue() > this.m_oConfiguration.getSessionTimeout()) {
          oAction.setAutoValues(this.m_oConfiguration, true);
        } else {
          oAction.setAutoValues(this.m_oConfiguration, false);
          if (!this.m_bLocationSent && this.m_oConfiguration.getSendLocation() == NMAppAutoValue.Once) {
            oAction.setAutoLocation();
            this.m_bLocationSent = oAction.hasAutoLocation();  
          }
        }
        final NMTransmissionItem oItem = new NMTransmissionItem(oAction.getTimestamp(), oAction.serialize(), nMethod);
        if (bSync) {
          // flush(true) takes this reentrant lock again, which the current thread already holds.
          m_oSyncLock.lock();
          this.flush(true);
          // Items still buffered after the synchronous flush are discarded and reported as
          // BufferDropped. The new item is then sent alone and is not buffered if it fails.
          if (this.m_oTransmissionBuffer.size() > 0) {
            this.m_oTransmissionBuffer.clear();
            nResult = NMAppResult.BufferDropped;
          }
          final LinkedList<NMTransmissionItem> oItems = new LinkedList<NMTransmissionItem>();
          oItems.add(oItem);
          if (this.transmitItems(oItems, true) != NMAppResult.Success) nResult = NMAppResult.TransmissionFailed;
          m_oSyncLock.unlock();
        } else {
          synchronized (this.m_oTransmissionBuffer) {
            // Example with buffer size 5: a full buffer of 5 wakes the worker, the append makes 6,
            // the oldest item is dropped (BufferDropped), and the still-full buffer wakes the
            // worker again.
            if (this.m_oTransmissionBuffer.size() >= this.m_oConfiguration.getBufferSize()) {
              if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
                NMLogger.d(NMLogTag.Transfer, "Flushing buffer (" + this.m_oTransmissionBuffer.size() + ">=" + this.m_oConfiguration.getBufferSize() + ") before adding new item " + oItem);
              }
              this.flush(false);
            }
            this.m_oTransmissionBuffer.addLast(oItem);
            if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
              NMLogger.d(NMLogTag.Transfer, "Added item " + oItem + ", new buffer size: " + this.m_oTransmissionBuffer.size());
            }
            while (this.m_oTransmissionBuffer.size() > this.m_oConfiguration.getBufferSize()) {
              nResult = NMAppResult.BufferDropped;
              if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
                NMLogger.d(NMLogTag.Transfer, "Dropping item " + this.m_oTransmissionBuffer.getFirst() + " from buffer (" + this.m_oTransmissionBuffer.size() + ">" + this.m_oConfiguration.getBufferSize() + ")");
              }
              this.m_oTransmissionBuffer.removeFirst();
            }
            if (this.m_oTransmissionBuffer.size() >= this.m_oConfiguration.getBufferSize()) {
              if (NMLogger.isLoggable(NMLogTag.Transfer, Log.DEBUG)) {
                NMLogger.d(NMLogTag.Transfer, "Flushing buffer (" + this.m_oTransmissionBuffer.size() + ">=" + this.m_oConfiguration.getBufferSize() + ") after adding " + oItem);
              }
              this.flush(false);
            }
          }
        }
      } catch (Exception eActionError) {
        if (NMLogger.isLoggable(NMLogTag.Transfer, Log.ERROR)) {
          NMLogger.e(NMLogTag.Transfer, "Could not send or enqueue action", eActionError);
        }
        nResult = NMAppResult.Failure;
      }
    }
    return nResult;
  }
  
  /**
   * A synchronous flush transmits a copy of the buffer on the calling thread while holding the
   * sync lock and the buffer monitor; it passes false to transmitItems, so failed items are put
   * back in Buffered mode. An asynchronous flush only wakes the worker, and only if the buffer is
   * not empty.
   */
  public NMAppResult flush(final boolean bSync) {
    NMAppResult nResult = NMAppResult.Success;
    try {
      if (bSync) {
        this.m_oSyncLock.lock();
        synchronized (this.m_oTransmissionBuffer) {
          if (this.m_oTransmissionBuffer.size() > 0) {
            nResult = this.transmitItems(new LinkedList<NMTransmissionItem>(this.m_oTransmissionBuffer), false);
          }
        }
        this.m_oSyncLock.unlock();
      } else {
        synchronized (this.m_oTransmissionBuffer) {
          if (this.m_oTransmissionBuffer.size() > 0) this.m_oTransmissionBuffer.notify();
        }
      }
    } catch (final Exception e) {
      NMLogger.e(NMLogTag.Transfer, "Could not flush buffered actions", e);
      nResult = NMAppResult.Failure;
    }
    return nResult;
  }
}
