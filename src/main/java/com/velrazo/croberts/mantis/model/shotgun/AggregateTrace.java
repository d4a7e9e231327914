package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.session.Point2;
import com.velrazo.croberts.mantis.trace.BaseTrace;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class AggregateTrace extends TraceBase {
  private String logTag = "AggregateHeatTrace";

  public ArrayList<ShotTracer> tracers = new ArrayList<>();

  public AggregateTrace() {

  }

  @Override
  public BaseTrace getTrace(int index) {
    // Throws IndexOutOfBoundsException unless index is below getTraceCount.
    return this.tracers.get(index);
  }

  @Override
  public int getTraceCount() {
    return this.tracers.size();
  }

  /**
   * Each shot gets its own single-shot set and tracer, so tracers and boxes gain one entry per call
   * and baseBox includes each new box.
   */
  public void addShot(ShotgunShot shot) {
    ShotgunSet set = new ShotgunSet();
    set.addShot(shot);
    ShotTracer tracer = new ShotTracer();
    tracer.lastIndex = shot.number;
    tracer.shotCount = shot.hit;
    tracer.traceSet(set);
    this.tracers.add(tracer);
    Logger.logDebug(this.logTag, tracer.shotCount + " hit in box");

    tracer.computeZero();
    // The copy is taken after computeZero, so it reflects that call.
    BoundingBox box = tracer.baseBox.normalizedCopy();
    this.boxes.add(box);
    this.baseBox.include(box);
  }

  @Override
  public Point2 getStackPoint() {
    return null;
  }

}
