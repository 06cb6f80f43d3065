package com.jalledor.golfgamealpha.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.DispRange;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * One piece of the dashed preview arc. Each frame it draws a dash half the segment long that
 * slides from start to end with the parent's clock and wraps around to the start.
 */
public class GLShotPrevSegment extends LayeredRenderer {

   //constants
   public static final DispRange DASH_WIDTH_RNG = new DispRange().setMinPix(3.25f);
   public static final float DASH_WIDTH_INCHES = 0.009f;
   public static final DispRange DASH_EDITING_WIDTH_RNG = new DispRange().setMinPix(6f);
   public static final float DASH_EDITING_WIDTH_INCHES = 0.013335f;
   public static final float[] CLR_RGBA = new float[]{0f, 0.7059f, 1f, 0.3f};
   public static final float[] CLR_EDITING_RGBA = new float[]{0f, 0.7059f, 1f, 1.0f};
   public static final float SEGMENT_LENGTH = 0.5f;
   private static final int POSITION_COMPONENT_COUNT = 2;
   private static final int COLOR_COMPONENT_COUNT = 4;
   private static final int BYTES_PER_FLOAT = 4;
   private static final int VERT_COMP_COUNT = POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT;
   private static final int STRIDE = (POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT) * BYTES_PER_FLOAT;
   /**
    * Shared by all segments and computed on first use; -1 marks it as not yet computed.
    */
   public static float pixWidth = -1f;
   public static float pixWidthEditing = -1f;

   //member vars
   private GLShotPrev ctxt;       //a reference to the containing GLShotPrev
   private FloatBuffer allDataReg; //data for regular rendering.
   private FloatBuffer allDataEditing; //data for editing.
   /**
    * Always aliases allDataReg or allDataEditing, as chosen by setEditing().
    */
   private FloatBuffer allData;   //the current data is always this one.
   private FocalPlaneProfile.ProjectedData start;
   private FocalPlaneProfile.ProjectedData end;
   private PointF cur00, cur01, cur10, cur11;      //GL coordinates for current quad
   private PointF next00, next01, next10, next11;  //GL coordinates for the next quad in time
   private Physics.Vector orthoDir; //a vector that points orthogonal to the line from start to end on the focal plane, pointing to the "right side" of the line.
   private Physics.Vector orthoDirReg; //a vector that points orthogonal to the line from start to end on the focal plane, pointing to the "right side" of the line, for regular rendering.
   private Physics.Vector orthoDirEditing; //a vector that points orthogonal to the line from start to end on the focal plane, pointing to the "right side" of the line, for editing.
   private boolean drawNextSeg;  //indicateds that duing the next update cycle, we should draw the next segment (i.e. the time-shifted ProjecdData)
   private boolean inDelegateList;
   private boolean inited;//true once this::onSurfaceCreated has built the shader program.
   private EGLConfig surfacedConfig;//the config mProgram was built under; each new GL context brings a new one.
   //shaders
   private int mProgram;
   private int vertexShader;
   private int fragmentShader;
   private int aPositionLocation;
   private int aColorLocation;
   String vertexShaderSource =
      "attribute vec4 a_Position;"
    + "attribute vec4 a_Color;"
    + "varying vec4 v_Color;"
    + "void main() {"
    + "  v_Color = a_Color;"
    + "  gl_Position = a_Position;"
    + "  gl_PointSize = 10.0;"
    + "}";
   String fragmentShaderSource =
      "precision mediump float;"
    + "varying vec4 v_Color;"
    + "void main() {"
    + "  gl_FragColor = v_Color;"
    + "}";

   //ctor
   public GLShotPrevSegment(GLShotPrev ctxt) {
      this.ctxt = ctxt;
      this.start = null;
      this.end = null;
      orthoDir = null;
      orthoDirReg = new Physics.Vector(0,0,0);
      orthoDirEditing = new Physics.Vector(0,0,0);
      drawNextSeg = false;
      inDelegateList = false;
      inited = false;
      // Holds 8 vertices (two 4-vertex strips) of x, y, r, g, b, a floats, i.e. 8 * 6 * 4 = 192
      // bytes. Vertex k starts at float k * 6.
      allDataReg = ByteBuffer.allocateDirect(BYTES_PER_FLOAT * 8 * VERT_COMP_COUNT).order(ByteOrder.nativeOrder()).asFloatBuffer();
      allDataEditing = ByteBuffer.allocateDirect(BYTES_PER_FLOAT * 8 * VERT_COMP_COUNT).order(ByteOrder.nativeOrder()).asFloatBuffer();

      // Colors are written once here. preDrawWork() only overwrites positions, so each buffer
      // keeps its color.
      for(int i=0; i<8; ++i) {
         for(int j = POSITION_COMPONENT_COUNT; j < VERT_COMP_COUNT; ++j) {
            allDataReg.put(i * VERT_COMP_COUNT + j, CLR_RGBA[j - POSITION_COMPONENT_COUNT ]);
            allDataEditing.put(i * VERT_COMP_COUNT + j, CLR_EDITING_RGBA[j - POSITION_COMPONENT_COUNT ]);
         }//for j
      }//for i

      setEditing(ctxt.isEditing());
   }//ctor

   //toggles rendering mode, where true puts it in "editing" mode.
   public void setEditing(boolean editing) {
      if(editing) {
         allData = allDataEditing;
         orthoDir = orthoDirEditing;
      }
      else {
         allData = allDataReg;
         orthoDir = orthoDirReg;
      }//else
   }//setEditing()

   //override this so we can check with the containing GLShotPrev.  if the layer is turned off, no rendering will take place.
   @Override
   public boolean isVisible() {
      // The parent's active flag overrides the inherited visibility.
      if(!ctxt.isActive())
         return false;
      return super.isVisible();
   }//isVisible()

   public boolean isInDelegateList() {
      return inDelegateList;
   }//isInDelegateList()
   public void setInDelegateList(boolean inDelegateList) {
      this.inDelegateList = inDelegateList;
   }//setInDelegateList()

   //return the pixel width for the dash, using the "constrainedWidthInches" method of DisplayProfile, limited to DASH_WIDTH_RNG
   public float getPixWidth() {

      if(pixWidth < 0f) {
         DisplayProfile dp = DisplayProfile.get();
         float widthInches = dp.constrainedWidthInches(DASH_WIDTH_INCHES, DASH_WIDTH_RNG);
         // The mean of the x and y DPI times inches gives pixels, e.g. 0.009 in at 400 and 420 DPI
         // is 3.69 px.
         pixWidth = 0.5f * (dp.getDpiX() + dp.getDpiY()) * widthInches;
      }

      return pixWidth;
   }//getPixWidth()
   //editing version
   public float getPixWidthEditing() {

      if(pixWidthEditing < 0f) {
         DisplayProfile dp = DisplayProfile.get();
         float widthInches = dp.constrainedWidthInches(DASH_EDITING_WIDTH_INCHES, DASH_EDITING_WIDTH_RNG);
         pixWidthEditing = 0.5f * (dp.getDpiX() + dp.getDpiY()) * widthInches;
      }

      return pixWidthEditing;
   }//getPixWidthEditing()

   //edits the bounds for the segment and recomputes the orthogonal direction vectors.
   public void setBounds(FocalPlaneProfile.ProjectedData psPlaneData1, FocalPlaneProfile.ProjectedData psPlaneData2) {
      start = psPlaneData1;
      end = psPlaneData2;

      //point the orthogonal direction vector (to the right of the current direction in the screen plane)
      Physics.Vector direc = new Physics.Vector(end.pt.x - start.pt.x, end.pt.y - start.pt.y, 0).rotateZ(Math.PI * 0.5);

      //regular
      Physics.Vector orthoRegStart = direc.normalizeGet().scalarMult(getPixWidth() / 2.0);
      // Copied field by field rather than reassigned, since orthoDir may alias this vector.
      orthoDirReg.x = orthoRegStart.x;
      orthoDirReg.y = orthoRegStart.y;
      orthoDirReg.z = orthoRegStart.z;
      //editing
      Physics.Vector orthoEditingStart = direc.normalizeGet().scalarMult(getPixWidthEditing() / 2.0);
      orthoDirEditing.x = orthoEditingStart.x;
      orthoDirEditing.y = orthoEditingStart.y;
      orthoDirEditing.z = orthoEditingStart.z;
   }//setBounds()

   //returns a double representing the distance between an event and the center of this segment, in inches.  if the bounds are not set,
   //a large number is returned.
   public double distFromEventInches(MotionEvent event) {
      if(start == null || end == null)
         return 99999999.9;
      // pt is relative to the screen center, so adding half the display size moves it into touch
      // coordinates. Only the midpoint is measured, not the nearest point on the segment.
      double xCenter = 0.5 * (start.pt.x + end.pt.x) + MainActivity.displayWidth / 2.0;
      double yCenter = 0.5 * (start.pt.y + end.pt.y) + MainActivity.displayHeight / 2.0;
      double deltaX = event.getX() - xCenter;
      double deltaY = event.getY() - yCenter;

      // Pixels over DPI, e.g. 160 px at 320 DPI is 0.5 in.
      return Math.sqrt(deltaX*deltaX + deltaY*deltaY) / MainActivity.displayDPI;
   }//distFromEventInches()

   //methods to get stuff!
   public FocalPlaneProfile.ProjectedData getStart() {
      return start;
   }//getStart()
   public FocalPlaneProfile.ProjectedData getEnd() {
      return end;
   }//getEnd()


   /**
    * Needs setBounds() first, since start and end are read. The dash covers normTime to normTime +
    * SEGMENT_LENGTH: normTime 0.3 draws 0.3 to 0.8, and 0.7 draws 0.7 to the end plus a second
    * quad from the start to 0.2. At exactly 0.5, nextTime is 0 and no second quad is drawn.
    */
   public void preDrawWork() {

      double normTime = ctxt.getNormClockTime();

       double selectionTime = normTime + SEGMENT_LENGTH;
       double nextTime = selectionTime - 1.0;  //the part of the dash that wraps past the end of this segment

       double t0 = 1.0 - normTime;
       double t1 = normTime;
       PointF center = new PointF((float) (start.pt.x * t0 + end.pt.x * t1), (float) (start.pt.y * t0 + end.pt.y * t1));
       // The (int) casts truncate to whole pixels before conversion to GL coordinates.
       cur00 = Tools.screenCoords2GL(new Point((int) (center.x + orthoDir.x), (int) (center.y + orthoDir.y)), true);
       cur01 = Tools.screenCoords2GL(new Point((int) (center.x - orthoDir.x), (int) (center.y - orthoDir.y)), true);
       double tPlus = selectionTime;
       if(tPlus < 1.0) {
          double tMinus = 1.0 - tPlus;
          center = new PointF((float) (start.pt.x * tMinus + end.pt.x * tPlus), (float) (start.pt.y * tMinus + end.pt.y * tPlus));
       }//if
       else
          center = new PointF(end.pt.x, end.pt.y);
       cur10 = Tools.screenCoords2GL(new Point((int) (center.x + orthoDir.x), (int) (center.y + orthoDir.y)), true);
       cur11 = Tools.screenCoords2GL(new Point((int) (center.x - orthoDir.x), (int) (center.y - orthoDir.y)), true);
       // Vertices 0-3 are at floats 0, 6, 12, 18, and their colors at offsets 2-5 stay untouched.
       // The strip order (+ortho, -ortho at the near end, then the same at the far end) forms one
       // quad.
       allData.put(0, cur00.x);
       allData.put(1, cur00.y);
       allData.put(6, cur01.x);
       allData.put(7, cur01.y);
       allData.put(12, cur10.x);
       allData.put(13, cur10.y);
       allData.put(18, cur11.x);
       allData.put(19, cur11.y);

       //check if we need to draw two of these quads.
       drawNextSeg = nextTime > 0.0;
       if (drawNextSeg) {

          //the next quad runs from the start of this line up to the wrapped time
          center = new PointF(start.pt.x, start.pt.y);
          next00 = Tools.screenCoords2GL(new Point((int) (center.x + orthoDir.x), (int) (center.y + orthoDir.y)), true);
          next01 = Tools.screenCoords2GL(new Point((int) (center.x - orthoDir.x), (int) (center.y - orthoDir.y)), true);
          t1 = nextTime;
          t0 = 1.0 - t1;
          center = new PointF((float) (start.pt.x * t0 + end.pt.x * t1), (float) (start.pt.y * t0 + end.pt.y * t1));
          next10 = Tools.screenCoords2GL(new Point((int) (center.x + orthoDir.x), (int) (center.y + orthoDir.y)), true);
          next11 = Tools.screenCoords2GL(new Point((int) (center.x - orthoDir.x), (int) (center.y - orthoDir.y)), true);

          allData.put(24, next00.x);
          allData.put(25, next00.y);
          allData.put(30, next01.x);
          allData.put(31, next01.y);
          allData.put(36, next10.x);
          allData.put(37, next10.y);
          allData.put(42, next11.x);
          allData.put(43, next11.y);
       }//if
   }//preDrawWork()

   @Override
   public void onIndexChange(int index) {
   }//onIndexChange()

   @Override
   public void onDrawFrame(GL10 glUnused) {
      if(!ctxt.isActive())
         return;

      preDrawWork();

      glUseProgram(mProgram);

      //prepare the position array
      aPositionLocation = glGetAttribLocation(mProgram, "a_Position");
      // glVertexAttribPointer reads a client buffer from its current position, so this points at
      // the first x and later at the first color (float 2). STRIDE of 24 bytes steps one vertex.
      allData.position(0);
      glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GL_FLOAT, false,
         STRIDE, allData);
      glEnableVertexAttribArray(aPositionLocation);

      //prepare the color array
      aColorLocation = glGetAttribLocation(mProgram, "a_Color");
      allData.position(POSITION_COMPONENT_COUNT);
      glVertexAttribPointer(aColorLocation, COLOR_COMPONENT_COUNT, GL_FLOAT, false,
         STRIDE, allData);
      glEnableVertexAttribArray(aColorLocation);

      //blend colors
      glEnable(GL_BLEND);
      // Alpha blending lets the 0.3-alpha regular color show what lies beneath. It is disabled
      // afterwards so later layers draw unblended.
      glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

      //draw the arrays!
      glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

      //draw the next arrays maybe
      if (drawNextSeg) {
          // Vertices 4-7 hold the wrapped part of the dash.
          glDrawArrays(GL_TRIANGLE_STRIP, 4, 4);
      }

      //un-blend colors
      glDisable(GL_BLEND);
   }//onDrawFrame()

   @Override
   public void onSurfaceChanged(GL10 glUnused, int width, int height) {
   }//onSurfaceChanged

   @Override
   public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
      // Builds the program once per GL context; a re-add to the delegate list, which passes the
      // same config again, returns early.
      if(inited && config == surfacedConfig)
         return;
      surfacedConfig = config;

      vertexShader = TransparentGLRenderer.loadShader(GL_VERTEX_SHADER, vertexShaderSource);
      fragmentShader = TransparentGLRenderer.loadShader(GL_FRAGMENT_SHADER, fragmentShaderSource);

      mProgram = glCreateProgram();
      glAttachShader(mProgram, vertexShader);
      glAttachShader(mProgram, fragmentShader);
      glLinkProgram(mProgram);
      inited = true;
   }//onSurfaceCreated()

}//class GLShotPrevSegment
