/*
 * Tracks recent cycle outcomes and one pending source entry. recordState feeds cycle results that
 * currentStatus turns into a ScaleResult. recordPending, markSettled and consumePendingSummary
 * pass a single entry through to a comma-separated summary, which is cleared once read.
 */
package app.phone;

/**
 * All state is static and shared by PRIMARY and SECONDARY. Each method that touches it locks
 * the class.
 */
public final class NetworkStateTracker {
   public static volatile CycleState lastOkCycle;
   public static volatile CycleState lastCycle;
   public static volatile int failedCycles;
   /**
    * Guarded by the class lock only, unlike the volatile fields; a new recordPending replaces any
    * entry not yet consumed.
    */
   public static SourceInfo2 pending;
   public static boolean pendingFlagged;
   public static final NetworkStateTracker PRIMARY = new NetworkStateTracker();
   public static final NetworkStateTracker SECONDARY = new NetworkStateTracker();

   /**
    * Returns ",," when nothing is ready. Example: an unsettled entry stamped 800 and read at now
    * 1000 (gap 200) stays pending; read at now 1100 (gap 300), it is emitted as code,src,flag and
    * then cleared.
    */
   public String consumePendingSummary(long now) {
      synchronized (NetworkStateTracker.class) {
         SourceInfo2 current = pending;
         if (current == null) {
            return ",,";
         }

         // An unsettled entry is held back until 300 has passed since it was recorded
         if (!current.getEnabled() && now - current.getTimestamp() < 300L) {
            return ",,";
         }

         String summary = current.getCode() + "," + current.getSrc() + "," + (pendingFlagged ? 1 : 0);
         pending = null;
         pendingFlagged = false;
         return summary;
      }
   }

   public ScaleResult currentStatus(boolean local) {
      ScaleResult status;
      synchronized (NetworkStateTracker.class) {
         CycleState last = lastCycle;
         CycleState lastOk = lastOkCycle;
         int failed = failedCycles;
         if (last == null || last.selectedLocal != local) {
            status = ScaleResult.WAIT;
         } else if (failed >= 3) {
            // Three or more failed cycles in a row
            if (!local) {
               status = ScaleResult.NET_DOWN;
            } else if (last.actualLocal) {
               status = ScaleResult.FUSION_DOWN;
            } else {
               status = ScaleResult.NO_MAPS;
            }
         } else if (lastOk == null) {
            status = ScaleResult.WAIT;
         } else if (!local) {
            status = ScaleResult.NET_OK;
         } else if (lastOk.actualLocal) {
            status = ScaleResult.FUSION_OK;
         } else {
            status = ScaleResult.NET_FALLBACK;
         }
      }

      return status;
   }

   public void markSettled(boolean flag) {
      synchronized (NetworkStateTracker.class) {
         SourceInfo2 current = pending;
         if (current == null) {
            return;
         }

         // Settling lets consumePendingSummary emit the entry without waiting out the 300 gap; the
         // flag stays set until that consumption.
         current.setEnabled(true);
         if (flag) {
            pendingFlagged = true;
         }
      }

   }

   public void recordState(boolean selectedLocal, boolean actualLocal, boolean ok) {
      synchronized (NetworkStateTracker.class) {
         CycleState cycle = new CycleState(selectedLocal, actualLocal, ok);
         CycleState last = lastCycle;
         // A change of the selected source starts counting afresh
         if (last == null || last.selectedLocal != selectedLocal) {
            failedCycles = 0;
            lastOkCycle = null;
         }

         lastCycle = cycle;
         // failedCycles therefore counts consecutive failures since the last success or source
         // change.
         if (ok) {
            lastOkCycle = cycle;
            failedCycles = 0;
         } else {
            failedCycles++;
         }
      }

   }

   public void recordPending(int code, long timestamp, String detail, boolean local) {
      // Commas in detail become semicolons so that it can't add fields to the comma-joined
      // summary: code 7 with "a,b" gives "7:a;b", and a null or empty detail gives "7".
      String snapshot = detail != null && detail.length() != 0
              ? code + ":" + detail.replace(',', ';')
              : String.valueOf(code);
      synchronized (NetworkStateTracker.class) {
         pending = new SourceInfo2(snapshot, local ? "local" : "server", timestamp);
      }
   }
}
