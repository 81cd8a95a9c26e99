package com.seldevia.server.impl.fulltext.indexagent.status;

import com.seldevia.server.impl.fulltext.indexagent.context.Context;

import java.util.Date;
import java.util.Iterator;

/**
 * This class represents an external view to the status of the IAgentStatus object provided by Context.getInstance().getStatus().
 * It decouples knowledge of statistics calculation from the AgentStatus class.
 */
class AgentStatusAnalyzer
{
   /**
    * These names become the counters' resource name, and so the name attribute in the status XML.
    */
   public static final String ALL_AVERAGES = "All Averages";

   public static final String AVERAGES = "Current Averages";
   public static final String ALL_AVERAGES_UPTO_LAST_ACTIVITY =
        " All Averages up to Last Activity";

   /**
    * Returns the latest status snapshot
    *
    * @return the latest snapshot, or null if none was collected yet
    */
   StatusSnapshot getLastSnapshot()
   {
      return getStatus().getLastSnapshot();
   }

   /**
    * Returns averages calculated from the start time up to the last update of the active item registry
    *
    * @return the calculated averages, or null if no snapshot was collected yet
    */
   IResourceCounters getAllAveragesUptoLastActivity()
   {
      IResourceCounters averages =
            new ResourceCounters(ALL_AVERAGES_UPTO_LAST_ACTIVITY);
      StatusSnapshot newestSnapshot = getStatus().getLastSnapshot();
      if (newestSnapshot == null)
         return null;

      calculateAverages( newestSnapshot, averages);
      return averages;
   }

   /**
    * Returns averages calculated from the start time up to now
    *
    * @return the calculated averages, or null if no snapshot was collected yet
    */
   IResourceCounters getAllAverages()
   {
      IResourceCounters averages = new ResourceCounters(ALL_AVERAGES);
      StatusSnapshot newestSnapshot = getStatus().getLastSnapshot();
      if (newestSnapshot == null)
         return null;

      // Measured from status construction to now, so idle time after the last activity lowers
      // these averages.
      long workingTimeMilliSec = System.currentTimeMillis() -
            getStatus().getStartingTime().getTime().getTime();

      calculateAverages(newestSnapshot, null, workingTimeMilliSec, averages);
      return averages;
   }

   /**
    * Calculates averages for current workload between the oldest and the newest
    * snapshot. The resulting IResourceCounters object contains:
    * 1) indexed documents per second
    * 2) indexed content Kb per second
    * 3) Exporters paused time %
    * 4) Connectors paused time %
    * 5) maximum plugin blocking time in seconds
    *
    * @return the calculated averages
    */
   IResourceCounters getAverages()
   {
      IResourceCounters averages = new ResourceCounters(AVERAGES);
      StatusSnapshot oldestSnapshot = getStatus().getOldestSnapshot();
      StatusSnapshot newestSnapshot = getStatus().getLastSnapshot();
      if (newestSnapshot != null && oldestSnapshot != null)
      {
         // Covers only the retained history window. With a single snapshot, oldest and newest are
         // the same, the time is clamped to one second and every rate is 0.
         long workingTimeMilliSec = newestSnapshot.getTimeMillis() -
               oldestSnapshot.getTimeMillis();

         calculateAverages(newestSnapshot, oldestSnapshot, workingTimeMilliSec,
               averages);

         long maxPluginTime = getMaxPluginBlockingTime();
         // Max Call Time is taken as milliseconds. Integer division truncates, so 1999 ms reports
         // 1.
         averages.put("Plugin Blocking Max Time (sec)",
               new Long(maxPluginTime / (long) 1000));

         return averages;
      } else
         return null;
   }

   private void calculateAverages(StatusSnapshot newestSnapshot,
            StatusSnapshot oldestSnapshot, long workingTimeMilliSec,
            IResourceCounters averages)
   {
      // Clamping to one second avoids division by zero and keeps a fresh start from producing
      // inflated rates.
      if (workingTimeMilliSec < 1000)
         workingTimeMilliSec = 1000;

      // A scale of 0.001 turns per-millisecond into per-second. For example, 500 items over 10000
      // ms is 0.05/ms, or 50/s.
      averages.put(
            "Indexed Documents/Sec",
            getAverageValue(newestSnapshot, oldestSnapshot,
                  "Active Item Registry", "Indexed Count",
                  workingTimeMilliSec, 0.001, 0.01, Double.MAX_VALUE));

      // A scale of 1.0 reports the raw counter per millisecond under the Kb/Sec label.
      averages.put(
            "Indexed Content Kb/Sec",
            getAverageValue(newestSnapshot, oldestSnapshot,
                  "Active Item Registry", "Indexed Content Size",
                  workingTimeMilliSec, 1.0, 0.1, Double.MAX_VALUE));

      // Paused time over elapsed time, divided by 0.01: 2500 ms over 10000 ms gives 25, and
      // results are capped at 100.
      averages.put("Exporters Paused Time%",
            getAverageValue(newestSnapshot, oldestSnapshot,
                  "Exporters", "Paused Time",
                  workingTimeMilliSec, 0.01, 0.1, 100));

      averages.put("Connectors Paused Time%",
            getAverageValue(newestSnapshot, oldestSnapshot,
                  "Connectors", "Paused Time",
                  workingTimeMilliSec, 0.01, 0.1, 100));
   }

   /**
    * @param newestSnapshot
    * @param averages
    */
   private void calculateAverages(StatusSnapshot newestSnapshot,
            IResourceCounters averages)
   {
      // Needs the Active Item Registry resource with a Date counter named Last Update TimeStamp.
      // The window ends at that time rather than now.
      IResourceCounters newResCounters =
            newestSnapshot.getResource(
                  "Active Item Registry");
      Date lastUpdateTimeStamp = (Date) newResCounters.get("Last Update TimeStamp");
      long workingTimeMillis = lastUpdateTimeStamp.getTime() - getStatus().getStartingTime().getTime().getTime();

      if (workingTimeMillis < 1000)
         workingTimeMillis = 1000;

      averages.put(
            "Indexed Documents/Sec",
            getAverageValue(newestSnapshot, null, "Active Item Registry",
                  "Indexed Count", workingTimeMillis, 0.001, 0.01,
                  Double.MAX_VALUE));

      averages.put(
            "Indexed Content Kb/Sec",
            getAverageValue(newestSnapshot, null, "Active Item Registry",
                  "Indexed Content Size", workingTimeMillis, 1.0, 0.1,
                  Double.MAX_VALUE));
   }

   /**
    * @param newestSnapshot
    * @param oldestSnapshot
    * @param resourceName
    * @param counterName
    * @param workingTimeMilliSec
    * @param scale
    *           - const factor to take into account for export or indexing
    *           speed. For example, to report values per second, the scale is equal to 0.001
    * @param precision
    *           - precision of reporting, e.g. 0.01, 0.1
    * @param maxValue
    *           - maximum achievable or desirable value
    * @return the rounded average value
    */
   private Double getAverageValue(StatusSnapshot newestSnapshot,
         StatusSnapshot oldestSnapshot, String resourceName,
         String counterName, long workingTimeMilliSec, double scale,
         double precision, double maxValue)
   {
      // Without an oldest snapshot the baseline is 0, so the rate covers everything counted since
      // start.
      IResourceCounters oldResCounters =
            (oldestSnapshot != null)
            ? oldestSnapshot.getResource(resourceName)
            : null;
      IResourceCounters newResCounters =
            newestSnapshot.getResource(resourceName);
      long oldCounterValue =
         (oldResCounters != null)
            ? ((Long) oldResCounters.get(counterName)).longValue() : 0;
      // Counter values must be Long, because other types fail the cast.
      long newCounterValue = ((Long) newResCounters.get(counterName)).longValue();
      // Multiplying by 1.0 forces floating-point division of the long difference.
      double result = 1.0 * (newCounterValue - oldCounterValue) / workingTimeMilliSec /
            scale;
      if (result > maxValue)
         result = maxValue;

      return new Double(round(result, precision));
   }

   /**
    * Rounds to the nearest multiple of precision: 3.14159 with 0.01 gives 3 + rint(14.159) * 0.01
    * = 3.14.
    */
   private static double round(double value, double precision)
   {
      double intPart = Math.rint(value);
      return intPart + Math.rint((value - intPart) / precision) * precision;
   }

   private long getMaxPluginBlockingTime()
   {
      // Scans every retained snapshot, so the maximum is taken over the history window, not just
      // the latest snapshot.
      Iterator snapshots = getStatus().getAllSnapshots();
      long result = 0;

      while (snapshots.hasNext())
      {
         StatusSnapshot snapshot = (StatusSnapshot) snapshots.next();
         IResourceCounters indexAction = snapshot.getResource(
               "Indexer Plugin");
         long maxPluginCallTime = ((Long)indexAction.get("Max Call Time")).longValue();
         if (maxPluginCallTime > result)
            result = maxPluginCallTime;
      }

      return result;
   }

   private AgentStatus getStatus()
   {
      // Casts to AgentStatus because the snapshot and start-time accessors used here are not on
      // IAgentStatus.
      return (AgentStatus)Context.getInstance().getStatus();
   }
}
