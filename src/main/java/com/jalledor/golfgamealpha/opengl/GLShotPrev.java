package com.jalledor.golfgamealpha.opengl;

import android.view.MotionEvent;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.TreeGrid;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Shot-preview layer. It owns a fixed pool of NUM_SEGMENTS segments; the first arcLen of them form
 * the current arc and are meant to be in the renderer's delegate list.
 */
public class GLShotPrev {
   //constants
   public static final float CLOCK_RATE_SECS_PER_CYCLE = 1.0f;
   public static final int NUM_SEGMENTS = 1000;

   //member vars
   private long refTimeMillis;
   private float clockTimeSecs;  //seconds into the latest clock cycle
   private float normClockTime;  //[0,1]. usually used by GLShotPrevSegment objects.  automatically updated by a call to updateClock().
   private TransparentGLRenderer ctxt;
   private boolean activeFlag;   //this is used as a potential externally controlled flag to turn off this layer.
   private boolean userEditing;  //true while the user is editing the shot.
   private GLShotPrevSegment[] arc;
   private int arcLen;
   private boolean clockPaused;
   private TransparentGLRenderer.PreDrawWork cachedUpdateRequest;
   private boolean upToDate;

   //ctor
   public GLShotPrev(TransparentGLRenderer ctxt) {
      this.ctxt = ctxt;
      arc = new GLShotPrevSegment[NUM_SEGMENTS];
      for(int i=0; i<NUM_SEGMENTS; ++i)
         arc[i] = new GLShotPrevSegment(this);
      arcLen = 0;
      clockTimeSecs = 0f;
      normClockTime = 0f;
      clockPaused = true;
      activeFlag = true;
      userEditing = false;
      cachedUpdateRequest = null;
      upToDate = true;
      // clockPaused starts true, so this call resumes the clock. With clockTimeSecs at 0 it sets
      // refTimeMillis to now, which starts the first cycle here.
      setPaused(false);
   }//ctor

   //other public methods
   //sets the activeFlag.  this can be used to temporarily turn off the layer.
   public void setActive(boolean active) {
      activeFlag = active;
   }//setActive()
   public boolean isActive() {
      return activeFlag;
   }//isActive()

   public void setEditing(boolean editing) {
      userEditing = editing;
      setPaused(userEditing);  //clock should be stopped when the user is "editing".

      // Segments switch buffers on the render side before the next draw. userEditing is read when
      // this work runs, so the latest setting wins.
      ctxt.postPreDrawRequest(new TransparentGLRenderer.PreDrawWork() {
         public void onPreDraw() {
            for(int i=0; i<NUM_SEGMENTS; ++i) {
               arc[i].setEditing(userEditing);
            }//for i
         }//onPreDraw
      });//PreDrawWork
   }//setEditing()
   public boolean isEditing() {
      return userEditing;
   }//isEditing()

   //sets one arc segment between each pair of consecutive points and removes segments that are no longer used.  the "pt" field of the input list of
   //objects represent points along the flight arc.
   public void setProjFlight(List<FocalPlaneProfile.ProjectedData> projectedFlight) {
      // Needs at least one point for get(0) and at most NUM_SEGMENTS + 1, since n points fill
      // arc[0..n-2].
      FocalPlaneProfile.ProjectedData next = projectedFlight.get(0);
      for(int i=1; i < projectedFlight.size(); ++i) {

         FocalPlaneProfile.ProjectedData cur = next;
         next = projectedFlight.get(i);
         arc[i-1].setBounds(cur, next);
         // Inverse of the mean ypp of the two ends, e.g. ypp 1 and 3 give 2 / 4 = 0.5.
         arc[i-1].setZVal(2.0f / (float) (cur.ypp + next.ypp));
      }//for i

      //remove any old segments
      for(int i = projectedFlight.size() - 1; i < arcLen; ++i) {
         ctxt.removeDelegate(arc[i]);
         arc[i].setInDelegateList(false);
      }//for i
      arcLen = projectedFlight.size() - 1;
   }//setProjFlight()

   //adds the used segments to the renderer's delegate list and sorts the delegates.
   public void commit() {

      //move them into the delegate list if they're not already in there.
      for(int i=0; i<arcLen; ++i) {
         if(arc[i].isInDelegateList()) {
            continue;
         }
         else {
            ctxt.addDelegate(arc[i]);
            arc[i].setInDelegateList(true);
         }
      }//for i

      // Runs even when no segment was added.
      ctxt.sortDelegates();
   }//commit()

   //Returns true if any flight line segment is within thresholdDistInches inches of the given event (i.e. on touch point).  Returns false otherwise.
   public boolean eventCloseToArc(MotionEvent event, double thresholdDistInches) {

      if(arcLen < 1) {
         return false;
      }
      else {

         // Scans outward from the middle in pairs: arcLen 8 checks (3,4), (2,5), (1,6), (0,7), arcLen 7
         // checks (3,4), (2,5), (1,6), (0), and arcLen 1 checks (0).
         int i1 = arcLen / 2;
         int i2;
         if(arcLen % 2 == 0)
            --i1;
         i2 = i1 + 1;

         for(int i=0; i1 >= 0; --i1, ++i2, ++i) {

            if(arc[i1].distFromEventInches(event) < thresholdDistInches)
               return true;

            if(i2 < arcLen && arc[i2].distFromEventInches(event) < thresholdDistInches)
                  return true;
         }//for i

         return false;
      }//else
   }//eventCloseToArc()

   public void postUpdate(List<FocalPlaneProfile.ProjectedData> projectedFlight) {
      postUpdate(projectedFlight, null);
   }//postUpdate()
   //the work is posted to the renderer to run before the next draw.
   //calls this.setProjFlight() after making a local copy of the given list then commits the local copy using this.commit().  the optional treeGrid will aslo be updated if given.
   public void postUpdate(List<FocalPlaneProfile.ProjectedData> projectedFlight_, final TreeGrid treeGrid) {
      // Copied so the caller may change its list after posting.
      final List<FocalPlaneProfile.ProjectedData> projectedFlight = new ArrayList<FocalPlaneProfile.ProjectedData>(projectedFlight_);

      final TransparentGLRenderer.PreDrawWork preDrawUpdate = new TransparentGLRenderer.PreDrawWork() {
         public void onPreDraw() {

            //if there's already a cached update request, run that one instead of this one
            TransparentGLRenderer.PreDrawWork cachedRequest;
            synchronized(GLShotPrev.this) {
               cachedRequest = cachedUpdateRequest;
               cachedUpdateRequest = null;
            }
            if(cachedRequest != null) {
               // Running the newest request replaces this one, so only the latest flight gets
               // drawn.
               cachedRequest.onPreDraw();
               return;
            }//if


            Tools.logD("transcribing ProjFlight to GL...");
            setProjFlight(projectedFlight);
            Tools.logD("committing GL shot preview segments to delegate list...");
            commit();
            if(treeGrid != null) {
               try {
                  treeGrid.update(projectedFlight);
               } catch(ConcurrentModificationException e) {
                  // The exception is logged and ignored, and upToDate is still set below.
                  Tools.logD("oh dear, concurrent modification on a tree grid!  we'll ignore it and hope that we're not in an incosistent state now!!!");
               }
            }//if
            TransparentGLRenderer.PreDrawWork nextRequest;
            synchronized(GLShotPrev.this) {
               nextRequest = cachedUpdateRequest;
               cachedUpdateRequest = null;
               if(nextRequest == null)
                  upToDate = true;
            }
            if(nextRequest != null)
               nextRequest.onPreDraw();
         }//onPreDraw()
      };//preDrawUpdate

      // Only one request is posted at a time. While it is pending, a newer request is cached here,
      // replacing any older cached one, and the pending one runs it instead.
      synchronized(this) {
         if(!upToDate) {
            cachedUpdateRequest = preDrawUpdate;
            return;
         }//if

         upToDate = false;
      }
      ctxt.postPreDrawRequest(preDrawUpdate);
   }//postUpdate()

   public boolean isPaused() {
      return clockPaused;
   }//isPaused
   //pauses or resumes the clock.  resuming keeps the time already elapsed in the current cycle.
   public void setPaused(boolean stoppedClock) {
      clockPaused = stoppedClock;
      if(!clockPaused) {
         // Rounded to whole ms, e.g. 0.25 s gives 250, so the clock resumes at the same point in
         // the cycle. Pausing only makes updateClock() return early, which freezes clockTimeSecs.
         long elapsedTimeMillis = (long)(1000.0f * clockTimeSecs + 0.5f);
         refTimeMillis = FluxCapacitor.currentTimeMillis() - elapsedTimeMillis;
      }//if
   }//setPaused()

   public float getNormClockTime() {
      return normClockTime;
   }//getNormClockTime()
   //updates the clockTimeSecs and normClockTime member variables based on the time elapsed compared to refTimeMillis and CLOCK_RATE_SECS_PER_CYCLE.
   public void updateClock() {
      if(clockPaused)
         return;

      // Elapsed time wraps every cycle, e.g. 2.3 s elapsed gives 0.3 s and normClockTime 0.3.
      clockTimeSecs = ((float)(FluxCapacitor.currentTimeMillis() - refTimeMillis) / 1000f) % CLOCK_RATE_SECS_PER_CYCLE;
      normClockTime = clockTimeSecs / CLOCK_RATE_SECS_PER_CYCLE;
   }//updateClock()


}//class GLShotPrev
