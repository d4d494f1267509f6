/*
 * Each test builds a fresh NeuroPong on an offscreen Java2D surface with a fixed random seed, then
 * drives it by hand. It sets key fields and calls keyPressed, or calls draw once per frame, and
 * checks positions, velocities, generation bookkeeping and drawn pixels. The helpers all work on
 * the shared sketch field. start must finish before anything else touches the sketch.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

/**
 * Runs the sketch frame by frame with no animation thread: an 800x700 PGraphicsJava2D as g, begun,
 * setup(), keys through keyPressed() and frames through draw(). Needs a display (xvfb-run -a).
 */
public class NeuroPongTest
{
  /**
   * Replaced before every test, so no state carries over from one test to the next.
   */
  NeuroPong sketch;
  
  @Before
  public void start()
  {
    sketch = new NeuroPong();
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent( sketch );
    // Marks the surface as not primary, so it renders offscreen with no window of its own.
    g.setPrimary( false );
    g.setSize( 800, 700 );
    // The surface must be begun and assigned as g before setup, so that setup's drawing calls land
    // on an open surface.
    g.beginDraw();
    sketch.g = g;
    // Seeding before setup makes the random start-up values, such as the first generation's
    // thresholds, repeat on every run.
    sketch.randomSeed( 1 );
    sketch.setup();
  }
  
  /**
   * Only key and keyCode are set here. Tests that need a held key set sketch.keyPressed
   * themselves.
   */
  void press( int key, int keyCode )
  {
    sketch.key = (char) key;
    sketch.keyCode = keyCode;
    sketch.keyPressed();
  }
  
  void steps( int frames )
  {
    for ( int i = 0; i < frames; i++ )
      sketch.draw();
  }
  
  /**
   * A bred generation has 500 brains with the current brain first. Every child, index 0 included,
   * keeps each of its 20 thresholds within 0.1 of the parent's matching one.
   */
  void assertBredFrom( NeuroPong.Brain parent )
  {
    assertEquals( 500, sketch.generation.size() );
    assertSame( sketch.generation.get( 0 ), sketch.brain );
    for ( NeuroPong.Brain child : sketch.generation )
      for ( int i = 0; i < 20; i++ )
        assertEquals( parent.hiddenLayer.get( i ).thresh, child.hiddenLayer.get( i ).thresh, 0.1f );
  }
  
  /**
   * The reset point is the centre of the 800x700 surface, with the ball still and unserved.
   */
  void assertBallReset()
  {
    assertEquals( 400, sketch.ball.pos.x, 0 );
    assertEquals( 350, sketch.ball.pos.y, 0 );
    assertEquals( 0, sketch.ball.v.mag(), 0 );
    assertFalse( sketch.started );
  }
  
  /**
   * loadPixels copies the offscreen image into g.pixels first. Only exact colour matches count, so
   * blended edge pixels are skipped.
   */
  int pixelsOf( int colour )
  {
    sketch.g.loadPixels();
    int count = 0;
    for ( int pixel : sketch.g.pixels )
      if ( pixel == colour ) count++;
    return count;
  }
  
  @Test
  public void setupStartsGenerationOneWithEverythingCentred()
  {
    assertEquals( 800, sketch.width );
    assertEquals( 700, sketch.height );
    assertEquals( 0, sketch.generationNum );
    assertEquals( 500, sketch.generation.size() );
    assertSame( sketch.generation.get( 0 ), sketch.brain );
    for ( NeuroPong.Brain brain : sketch.generation )
    {
      assertEquals( 20, brain.hiddenLayer.size() );
      for ( NeuroPong.Neuron neuron : brain.hiddenLayer )
        assertTrue( Math.abs( neuron.thresh ) <= sketch.maxThresh );
    }
    assertEquals( 400, sketch.player.pos.x, 0 );
    assertEquals( 640, sketch.player.pos.y, 0 );
    assertEquals( 400, sketch.opponent.pos.x, 0 );
    assertEquals( 30, sketch.opponent.pos.y, 0 );
    assertBallReset();
    assertEquals( 25, sketch.font.getSize() );
    // One frame is drawn to show the freshly set-up state renders without throwing.
    sketch.draw();
  }
  
  @Test
  public void arrowKeysMoveThePlayerUntilFrictionOrAWallStopsIt()
  {
    press( PApplet.CODED, PApplet.RIGHT );
    assertEquals( 6, sketch.player.v, 0 );
    // With the key released, friction must shrink the speed each frame until it reaches exactly 0.
    sketch.keyPressed = false;
    float last = sketch.player.v;
    for ( int i = 0; i < 30; i++ )
    {
      sketch.draw();
      assertTrue( sketch.player.v >= 0 && sketch.player.v < last || sketch.player.v == 0 );
      last = sketch.player.v;
    }
    assertEquals( 0, sketch.player.v, 0 );
    
    sketch.keyPressed = true;
    press( PApplet.CODED, PApplet.RIGHT );
    // Seventy frames at 6 per frame is more than enough to reach the right stop. Both stops sit 75
    // px inside the edges, at 725 and 75.
    steps( 70 );
    assertEquals( 725, sketch.player.pos.x, 0 );
    assertEquals( 0, sketch.player.v, 0 );
    press( PApplet.CODED, PApplet.LEFT );
    assertEquals( -6, sketch.player.v, 0 );
    steps( 120 );
    assertEquals( 75, sketch.player.pos.x, 0 );
    assertEquals( 0, sketch.player.v, 0 );
  }
  
  @Test
  public void spaceServesAStillBallOnly()
  {
    press( ' ', 0 );
    assertTrue( sketch.started );
    assertEquals( 0, sketch.ball.v.x, 0 );
    assertEquals( 4.5f, sketch.ball.v.y, 0 );
    sketch.draw();
    // One frame moves the ball down by its serve speed: 350 + 4.5 = 354.5.
    assertEquals( 354.5f, sketch.ball.pos.y, 0 );
    
    sketch.ball.v.x = 2;
    // Once the ball is moving, space does not serve again, so the sideways speed stays at 2.
    press( ' ', 0 );
    assertEquals( 2, sketch.ball.v.x, 0 );
  }
  
  @Test
  public void ballBouncesOffThePlayerAndTheSideWalls()
  {
    press( ' ', 0 );
    press( PApplet.CODED, PApplet.RIGHT );
    sketch.keyPressed = true;
    // the paddle moves to 406 in this frame, so the ball hits its right edge
    sketch.ball.pos.set( 481, 630 );
    sketch.draw();
    assertEquals( -4.5f, sketch.ball.v.y, 0 );
    assertEquals( 625, sketch.ball.pos.y, 0 );
    // The hit lands 75 px right of the paddle centre (481 - 406), which gives a sideways speed of
    // 3.45.
    assertEquals( 3.45f, sketch.ball.v.x, 0.0001f );
    
    sketch.ball.pos.set( 784, 300 );
    // 784 + 3.45 overshoots the wall, so the ball is clamped to 785, 15 px inside the edge, and
    // reflected. The left wall mirrors this at 15.
    sketch.draw();
    assertEquals( -3.45f, sketch.ball.v.x, 0.0001f );
    assertEquals( 785, sketch.ball.pos.x, 0 );
    sketch.ball.pos.set( 16, 300 );
    sketch.draw();
    assertEquals( 3.45f, sketch.ball.v.x, 0.0001f );
    assertEquals( 15, sketch.ball.pos.x, 0 );
  }
  
  @Test
  public void brainAimsTheOpponentOncePerUpwardTrip()
  {
    press( ' ', 0 );
    // A copy made with 0 as its second argument gives the expected target without changing the
    // live brain.
    NeuroPong.Brain twin = sketch.new Brain( sketch.brain, 0 );
    sketch.ball.pos.set( 300, 470 );
    sketch.ball.v.set( 1, -4.5f );
    sketch.draw();
    assertTrue( sketch.processed );
    // The brain is fed the ball's x after this frame's move (300 + 1) and its sideways speed.
    float target = twin.process( 301, 1 );
    assertEquals( target, sketch.opponent.targetPos, 0 );
    
    sketch.lastData = null;
    // Once processed is set, later frames of the same upward trip feed the brain nothing new, so
    // lastData stays null.
    steps( 5 );
    assertNull( sketch.lastData );
    sketch.ball.v.set( 0, 0 );
    steps( 80 );
    assertEquals( 0, sketch.opponent.v, 0 );
    // With the ball stopped the opponent settles, landing within one step of 6 of the target.
    assertEquals( target, sketch.opponent.pos.x, 6 );
  }
  
  @Test
  public void opponentReturnBreedsTheNextGenerationFromTheCurrentBrain()
  {
    press( ' ', 0 );
    NeuroPong.Brain parent = sketch.brain;
    // processed starts true, so this frame tests the return alone. Afterwards it is cleared for
    // the next upward trip.
    sketch.processed = true;
    sketch.ball.pos.set( 430, 79 );
    sketch.ball.v.set( 0, -4.5f );
    sketch.draw();
    assertEquals( 4.5f, sketch.ball.v.y, 0 );
    assertEquals( 75, sketch.ball.pos.y, 0 );
    // The hit lands 30 px right of the opponent's centre, which gives a sideways speed of 0.9.
    assertEquals( 0.9f, sketch.ball.v.x, 0.0001f );
    assertFalse( sketch.processed );
    assertEquals( 1, sketch.generationNum );
    assertBredFrom( parent );
  }
  
  @Test
  public void opponentMissBreedsFromTheBrainThatPredictedClosest()
  {
    press( ' ', 0 );
    sketch.ball.pos.set( 400, 470 );
    sketch.ball.v.set( 2.25f, -4.5f );
    // This frame lets the brain make its prediction for the upward trip.
    sketch.draw();
    
    // a brain whose neurons never fire predicts 0, one whose neurons all fire predicts about 800
    NeuroPong.Brain silent = sketch.new Brain();
    NeuroPong.Brain firing = sketch.new Brain();
    for ( int i = 0; i < 20; i++ )
    {
      silent.hiddenLayer.get( i ).thresh = 5;
      firing.hiddenLayer.get( i ).thresh = -5;
    }
    sketch.generation = new ArrayList<NeuroPong.Brain>( Arrays.asList( silent, firing, silent ) );
    sketch.opponent.pos.x = 100;
    sketch.opponent.v = 0;
    sketch.ball.pos.set( 700, 2 );
    sketch.ball.v.set( 0, -4.5f );
    // The ball crosses the top at 700 while the opponent waits at 100. Firing's guess of about 800
    // beats silent's 0, so firing becomes the parent.
    sketch.draw();
    assertEquals( 1, sketch.generationNum );
    // The bred generation is back to 500 brains, even though the replaced list held three.
    assertBredFrom( firing );
    assertBallReset();
  }
  
  @Test
  public void playerMissResetsTheBall()
  {
    press( ' ', 0 );
    // Moving down at 4.5, the ball passes the bottom edge at 700. That resets it without breeding
    // a new generation.
    sketch.ball.pos.set( 100, 698 );
    sketch.draw();
    assertBallReset();
    assertEquals( 0, sketch.generationNum );
  }
  
  @Test
  public void rResetsToANewFirstGeneration()
  {
    NeuroPong.Brain first = sketch.brain;
    press( ' ', 0 );
    press( PApplet.CODED, PApplet.RIGHT );
    steps( 5 );
    // Breeding first raises generationNum to 1, so the r key is seen to set it back to 0.
    sketch.spawnNewGeneration( .1f );
    press( 'r', 0 );
    assertEquals( 0, sketch.generationNum );
    assertEquals( 0, sketch.currBrain );
    assertNotSame( first, sketch.brain );
    assertSame( sketch.generation.get( 0 ), sketch.brain );
    assertEquals( 400, sketch.player.pos.x, 0 );
    assertEquals( 0, sketch.player.v, 0 );
    assertBallReset();
  }
  
  @Test
  public void pTogglesTheNeuronDisplay()
  {
    // Pixels of this colour show whether the neuron display is drawn. The first p hides it and the
    // second p brings it back.
    int dormant = sketch.color( 238, 221, 130 );
    sketch.draw();
    assertTrue( pixelsOf( dormant ) > 0 );
    press( 'p', 0 );
    sketch.draw();
    assertEquals( 0, pixelsOf( dormant ) );
    press( 'p', 0 );
    sketch.draw();
    assertTrue( pixelsOf( dormant ) > 0 );
  }
  
  @Test
  public void nextBrainMovesOnAndBreedsPastTheLast()
  {
    press( ' ', 0 );
    // A nonzero opponent speed makes the reset to 0 visible.
    sketch.opponent.v = 6;
    sketch.nextBrain();
    assertEquals( 1, sketch.currBrain );
    assertSame( sketch.generation.get( 1 ), sketch.brain );
    assertEquals( 0, sketch.opponent.v, 0 );
    assertBallReset();
    
    // 499 is the last index, so the next step breeds from that brain and wraps currBrain back to
    // 0.
    sketch.currBrain = 499;
    NeuroPong.Brain last = sketch.generation.get( 499 );
    sketch.nextBrain();
    assertEquals( 1, sketch.generationNum );
    assertEquals( 0, sketch.currBrain );
    assertBredFrom( last );
  }
  
  @Test
  public void neuronsFireAtTheirThresholdAndKeepSignalOtherwise()
  {
    NeuroPong.Brain brain = sketch.new Brain();
    for ( NeuroPong.Neuron neuron : brain.hiddenLayer )
      neuron.thresh = 100;
    brain.hiddenLayer.get( 0 ).thresh = 0.5f;
    brain.hiddenLayer.get( 1 ).thresh = 1.5f;
    // both inputs scale to 0.25 + 0.5, so each call adds 0.75 to every neuron's signal
    assertEquals( 0.75f / 20 * 800, brain.process( 199.875f, 2.25f ), 0.0001f );
    assertTrue( brain.hiddenLayer.get( 0 ).activated );
    assertFalse( brain.hiddenLayer.get( 1 ).activated );
    assertEquals( 0.75f, brain.hiddenLayer.get( 1 ).signal, 0 );
    // On the second call neuron 1 reaches 1.5 and fires, and neuron 0 fires again. Neuron 1's
    // signal then resets to 0, while a neuron that never fires, like neuron 2, keeps accumulating.
    assertEquals( ( 0.75f + 1.5f ) / 20 * 800, brain.process( 199.875f, 2.25f ), 0.0001f );
    assertEquals( 0, brain.hiddenLayer.get( 1 ).signal, 0 );
    assertEquals( 1.5f, brain.hiddenLayer.get( 2 ).signal, 0 );
  }
}
