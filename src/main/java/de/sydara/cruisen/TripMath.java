/*
 * Builds a GPS track from a stream of fixes. point filters each fix and then either starts a new
 * segment, ignores it as standstill or jitter, or extends the track while updating distance, time
 * and counters. Distances are measured from an anchor, which is the last fix that counted as
 * movement. add stores rounded points and thins them to stay within a point budget. gap forces the
 * next fix to start fresh.
 */
package de.sydara.cruisen;

import java.util.ArrayList;
import java.util.List;

public final class TripMath {
  public final String mode;
  public double meters = 0;
  public double movingSeconds = 0;
  public double validSeconds = 0;
  public int received = 0;
  public int accepted = 0;
  public int rejected = 0;
  public int gaps = 0;
  public int bridgedFixes = 0;
  public double bridgedMeters = 0;
  public double lastAccuracy = 0;
  public String issue = "Warte auf GPS";
  public boolean simplified = false;
  public boolean incomplete = false;
  public final List<List<double[]>> segments = new ArrayList<>();
  private Fix last;
  private Fix anchor;
  /**
   * Seconds since the anchor that are not yet counted; they are moved into movingSeconds only when
   * a step is recorded.
   */
  private double pending = 0;
  private boolean split = false;
  private double[] tail;

  public TripMath(String mode) { this.mode = mode; }

  public static double distance(double lat1, double lon1, double lat2, double lon2) {
    double r=6371000, p1=Math.toRadians(lat1), p2=Math.toRadians(lat2), dp=Math.toRadians(lat2-lat1), dl=Math.toRadians(lon2-lon1);
    double a=Math.pow(Math.sin(dp/2),2)+Math.cos(p1)*Math.cos(p2)*Math.pow(Math.sin(dl/2),2);
    return 2*r*Math.asin(Math.min(1,Math.sqrt(a)));
  }

  public boolean point(double lat, double lon, double accuracy, double speed, long time, long age) {
    received++; lastAccuracy=accuracy;
    if (!Double.isFinite(lat)||!Double.isFinite(lon)||!Double.isFinite(accuracy)||Math.abs(lat)>90||Math.abs(lon)>180||accuracy<0||accuracy>35||age>15000||age<-1000) { rejected++; issue = accuracy>35 ? "GPS zu ungenau (±"+Math.round(accuracy)+" m)" : "Ungültiger oder alter GPS-Punkt"; split=true; return false; }
    if (last!=null&&time<=last.time) { rejected++; issue="Doppelter GPS-Zeitpunkt"; return false; }
    accepted++; issue="GPS aktiv"; Fix f=new Fix(lat,lon,accuracy,speed,time);
    if (last==null){last=f;anchor=f;pending=0;add(f,true);split=false;return true;}
    // dt is measured from the last accepted fix. More than 30 s, or more than 15 s after a
    // rejection, starts a new segment.
    double dt=(time-last.time)/1000.0;last=f; if(dt>30||(split&&dt>15)){gaps++;issue="GPS nach Unterbrechung fortgesetzt";anchor=f;pending=0;add(f,true);split=false;return true;}
    validSeconds+=dt;pending+=dt;double d=distance(anchor.lat,anchor.lon,lat,lon);double ads=(time-anchor.time)/1000.0;
    // Limits are in km/h. For bike, 300 m in 10 s gives 108 km/h, which is above 85, so the fix is
    // a jump.
    double vmax="foot".equals(mode)?25:"bike".equals(mode)?85:"scooter".equals(mode)?65:260;
    double vstill="foot".equals(mode)?.3:"bike".equals(mode)?.6:.8;boolean sp=Double.isFinite(speed)&&speed>=0&&speed<=100;
    // Standing still: nearby fixes with a low reported speed are dropped, and after 30 s the
    // anchor moves to this fix.
    if(sp&&speed<vstill&&d<Math.max(10,Math.max(anchor.acc,accuracy)*1.5)){if(ads>30){anchor=f;pending=0;}return true;}
    // Without a usable speed, the minimum step follows accuracy: ±20 m gives 8 m, clamped to 4 to
    // 10 m.
    double min=sp?3:Math.max(4,Math.min(10,Math.max(anchor.acc,accuracy)*.4));
    // Rewinds last to the anchor so the next dt is measured from the last good point; the time
    // since the anchor leaves validSeconds, as the next dt counts it again.
    if(ads>0&&d/ads*3.6>vmax){accepted--;rejected++;issue="GPS-Sprung ausgelassen";last=anchor;validSeconds-=ads;pending=0;split=true;return false;}
    if(d<min||ads<=0)return true;
    if(split){bridgedFixes++;bridgedMeters+=d;add(anchor,true);split=false;}
    add(f,false);meters+=d;movingSeconds+=pending;anchor=f;pending=0;return true;
  }

  public void gap(String text){issue=text;last=null;anchor=null;pending=0;split=true;gaps++;}

  private void add(Fix f, boolean start){
    double[] p={Math.rint(f.lat*1e6)/1e6,Math.rint(f.lon*1e6)/1e6};
    // Appended points must be at least 10 m from the previous stored point; tail still keeps a
    // skipped one.
    if(start||segments.isEmpty()){var s=new ArrayList<double[]>();s.add(p);segments.add(s);}
    else{var s=segments.get(segments.size()-1);double[] q=s.get(s.size()-1);if(distance(q[0],q[1],p[0],p[1])>=10)s.add(p);}
    tail=p;
    // Thin the track while it exceeds the point budget; drop segments if thinning alone does not help
    while(count()>1490){
      int n=count();
      for(int s=0;s<segments.size();s++){var src=segments.get(s);if(src.size()<=2)continue;var dst=new ArrayList<double[]>();for(int i=0;i<src.size();i++)if(i==0||i==src.size()-1||i%2==0)dst.add(src.get(i));segments.set(s,dst);}
      // When halving shrinks nothing, odd-indexed segments other than the first and last are
      // removed.
      if(count()>=n){for(int s=segments.size()-2;s>0;s--)if(s%2==1)segments.remove(s);incomplete=true;}
      simplified=true;
    }
  }
  private int count(){int n=0;for(var s:segments)n+=s.size();return n;}
  /**
   * Appends tail when add skipped it, so callers see the latest position.
   */
  public List<List<double[]>> snapshot(){var out=new ArrayList<List<double[]>>();for(var s:segments){var l=new ArrayList<double[]>();for(var p:s)l.add(p.clone());out.add(l);}if(tail!=null&&!out.isEmpty()){var l=out.get(out.size()-1);var p=l.get(l.size()-1);if(p[0]!=tail[0]||p[1]!=tail[1])l.add(tail.clone());}return out;}
  private static final class Fix{double lat,lon,acc,speed;long time;Fix(double a,double b,double c,double d,long e){lat=a;lon=b;acc=c;speed=d;time=e;}}
}
