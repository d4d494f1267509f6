/*
 * Plays Pong in a Processing sketch: the player moves the bottom paddle with the arrow keys, and
 * the top paddle is steered by a population of threshold-neuron brains that evolve by mutation.
 * Each draw call renders the paddles and the ball, and each object moves itself inside its own
 * render method. When the ball first rises past two-thirds of the height, the current brain
 * predicts a landing x from the ball's x and x-velocity, and the opponent heads there. Ball.render
 * drives the evolution: an AI hit breeds from the current brain, and an AI miss breeds from
 * whichever brain's prediction on lastData lands closest. The classes share state through the
 * outer fields brain, generation, currBrain, processed and lastData.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class NeuroPong extends PApplet
{
  // FUN THINGS TO CHANGE ====================================================
  int bkg         = color( 255 );
  int paddleCol   = color( 172 );
  float paddleSpeed     = 6;
  /**
   * Sets the launch speed of the ball, scales its sideways speed after each paddle hit, and
   * normalises the velocity input in Brain.process.
   */
  float ballSpeed       = 4.5f;
  /**
   * Amount taken off the player's paddle speed each frame while no key is held.
   */
  float decel           = 0.4f;
  int generationSize    = 500;
  /**
   * Initial neuron thresholds are drawn from [-maxThresh, maxThresh).
   */
  float maxThresh       = 1;
  PFont font;
  // =========================================================================
  
  // NEURAL NETWORK STUFF ======================================
  int numNeurons = 20;
  
  // MEAT AND POTATOES =========================================
  Paddle player;
  AIPaddle opponent;
  Ball ball;
  Brain brain;
  ArrayList<Brain> generation;
  int currBrain = 0;
  int generationNum = 0;
  boolean processed;
  boolean started;
  boolean funToggle;
  
  /**
   * Overwritten on every Brain.process call, so after an AI miss it holds the inputs the opponent
   * acted on.
   */
  PVector lastData;
  
  // EXECUTE! ==================================================
  public void setup( )
  {
    size( 800, 700 );
    background( bkg );
    noStroke();
    smooth();
    currBrain = 0;
    generationNum = 0;
    font = loadFont("Serif-25.vlw");
    
    player = new Paddle( width / 2, height - 60, 150, 30 );
    opponent = new AIPaddle( width / 2, 30, 150, 30 );
    ball = new Ball( width / 2, height / 2, 15 );
    
    // setup also runs on 'r', so a reset throws away the whole evolved population and starts again
    // at generation 1.
    generation = new ArrayList();
    for ( int i = 0; i < generationSize; i++ )
      generation.add( new Brain( ) );
    
    brain = generation.get( currBrain );
    
    processed = false;
    funToggle = true;
    started = false;
  }
  
  public void draw()
  {
    background( bkg );
    textFont( font, 25 );
    text( "generation: " + (generationNum + 1), 10, height * 1 / 7 );
    if ( !started )  text( "\n\nuse the arrow keys to move\npress space to start\npress 'r' to reset\n\n\n\n\n\n\npress 'p' to toggle visualization.\nyellow neurons are dormant,\nred neurons are activated", 10, height * 1 / 7 );
    if ( funToggle  )
    {
      String neuronText = "";
      for ( Neuron neuron : brain.hiddenLayer )
        neuronText += neuron + "\n";
      textFont( font, 20 );
      text( neuronText, width - 80, 100 );
      brain.render();
    }
    player.render();
    opponent.render();
    ball.render();
    
    // The processed flag keeps this to one prediction per upward pass. Space and an AI hit clear
    // it. With a height of 700, the integer threshold is 466.
    if ( !processed && ball.pos.y <= height * 2 / 3 && ball.v.y < 0 )
    {
      processed = true;
      opponent.target( brain.process( ball.pos.x, ball.v.x ) );
    } 
  }
  
  public void keyPressed()
  {
    if ( keyCode == RIGHT )
      player.v = paddleSpeed;
    else if ( keyCode == LEFT )
      player.v = -1 * paddleSpeed;
    else if ( key == ' ' && ball.v.y == 0 )
    {
      ball.v = new PVector( 0, ballSpeed );
      processed = false;
      started = true;
    }
    else if ( key == 'r' )
    {
      setup( );
    }
    else if ( key == 'p' )
    {
      funToggle = !funToggle;
    }
  }
  
  public void spawnNewGeneration( float mutation )
  {
    // The parent must be read before currBrain is zeroed. Every child mutates from this one brain,
    // and child 0 becomes the active brain.
    brain = generation.get( currBrain );
    currBrain = 0;
    generationNum++;
    generation = new ArrayList();
    for ( int i = 0; i < generationSize; i++ )
      generation.add( new Brain( brain, mutation ) );
    brain = generation.get( currBrain );
  }
  
  public void resetBall()
  {
    started = false;
    ball = new Ball( width / 2, height / 2, 15 );  
  }
  
  public void nextBrain()
  {
    started = false;
    currBrain++;
    if ( currBrain >= generation.size() )
    {
      // the last brain of the generation is the parent
      currBrain--;
      spawnNewGeneration( .1f );   
    }
    brain = generation.get( currBrain );
    resetBall();
    opponent.pos.x = width / 2;
    opponent.v = 0;
  }
  
  // classes ============================================================
  class Paddle
  {
    PVector pos;
    PVector dimen;
    float v;
    
    Paddle( float x, float y, float w, float h )
    {
      pos       = new PVector( x, y );
      dimen     = new PVector( w, h );
    }
    
    public void render()
    {
      pos.x += v;
      handleAccelAndBounce();
      fill( paddleCol );
      rect( pos.x - dimen.x/2, pos.y, dimen.x, dimen.y );
    }
    
    public void handleAccelAndBounce()
    {
      // Snapping small speeds to zero stops the paddle from swinging around zero. For example,
      // speed 6 minus 0.4 for 14 frames leaves 0.4, which becomes 0.
      if ( abs( v ) <= decel )
      {
        v = 0;
      }
      else if ( !keyPressed )
      {
        if ( v > 0 ) v -= decel;
        else v += decel;
      }
      
      
      // At a wall the paddle is clamped flush against it and stopped.
      if ( pos.x - dimen.x/2 <= 0 )
      {
        v = 0;
        pos.x = dimen.x/2;
      }
      else if ( pos.x + dimen.x/2 >= width )
      {
        v = 0;
        pos.x = width - dimen.x/2;
      }
    }
  }
  
  class Ball
  {
    PVector pos;
    PVector v;
    float radius;
    
    Ball( float x, float y, float radius )
    {
      pos = new PVector( x, y );
      this.radius = radius;
      v = new PVector( 0, 0 );
    }
    
    public void render()
    {
      pos.add( v );
      // Because these branches form an else-if chain, only one case is handled per frame, and the
      // player collision is checked first.
      if ( collidesWithPlayer() )
      {
        
        v.y *= -1;
        pos.y = player.pos.y - radius;
        
        float offset = pos.x - player.pos.x;
        // The hit offset runs from about -82 to 82, and the paddle's own speed adds spin. For
        // example, an offset of 30 with the paddle moving at 6 gives 30/150*4.5 + 6/5 = 2.1.
        v.x = (offset/player.dimen.x) * ballSpeed + player.v / 5;
      }
      else if ( collidesWithAI() )
      {
        v.y *= -1;
        pos.y = opponent.pos.y + opponent.dimen.y + radius;
        
        float offset = pos.x - opponent.pos.x;
        v.x = (offset/opponent.dimen.x) * ballSpeed;
        // A successful return breeds a new generation from the current brain and allows a fresh
        // prediction on the next upward pass.
        processed = false;
        spawnNewGeneration( .1f );
      }
      else if ( pos.y < 0 )
      {
        // pick the brain whose prediction lands closest to where the ball went
        int closest = 0;
        // The ball has passed the opponent. The brain is chosen by rerunning every brain on the
        // stored inputs and comparing each prediction to the ball's actual x.
        float minDist = 1000000000;
        println( lastData );
        
        for ( int i = 0; i < generation.size(); i++ )
        {
          float dist = abs( generation.get( i ).process( lastData.x, lastData.y ) - pos.x );
          
          if ( dist < minDist )
          {
            minDist = dist;
            closest = i;
          }
        }
        
        println( "Closest dist: " + minDist );
        currBrain = closest;
        resetBall();
        spawnNewGeneration( .1f );
      }
      else if ( pos.y > height )
      {
        // A miss by the player only resets the ball, and the population is not changed.
        resetBall();
      }
      else if ( pos.x - radius <= 0 )
      {
        v.x *= -1;
        pos.x = radius;
      }
      else if ( pos.x + radius >= width )
      {
        v.x *= -1;
        pos.x = width - radius;
      }
      fill( paddleCol );
      ellipse( pos.x, pos.y, radius * 2, radius * 2 );
    }
    
    public boolean collidesWithPlayer()
    {
      // The ball touches the player when its bottom edge reaches the paddle top, it overlaps the
      // paddle horizontally, and its centre is still above the paddle's bottom edge.
      if ( pos.y + radius >= player.pos.y && 
              pos.x - radius <= player.pos.x + player.dimen.x / 2 && 
              pos.x + radius >= player.pos.x - player.dimen.x / 2 && 
              pos.y < player.pos.y + player.dimen.y )
        return true;
      return false;      
    }
    
    public boolean collidesWithAI()
    {
      if ( pos.y - radius <= opponent.pos.y + opponent.dimen.y && 
              pos.x - radius <= opponent.pos.x + opponent.dimen.x / 2 &&
              pos.x + radius >= opponent.pos.x - opponent.dimen.x / 2 &&
              pos.y - radius > opponent.pos.y - opponent.dimen.y )
        return true;
      return false;
    }
  }
  
  class Brain
  {
    ArrayList<Neuron> inputLayer;
    ArrayList<Neuron> hiddenLayer;
    float output;
    
    Brain()
    {
      // The input layer starts empty and is filled on the first call to process.
      inputLayer = new ArrayList( 2 );
      
      hiddenLayer = new ArrayList( numNeurons );
      for ( int i = 0; i < numNeurons; i++ )
        hiddenLayer.add( new Neuron( random( -1 * maxThresh, maxThresh ), 0 ) );
    }
    
    Brain( Brain brain, float mutation )
    {
      inputLayer = new ArrayList( 2 );
      
      hiddenLayer = new ArrayList( numNeurons );
      for ( int i = 0; i < numNeurons; i++ )
        hiddenLayer.add( new Neuron( brain.hiddenLayer.get( i ).thresh + random( -1 * mutation, mutation ), 0 ) );
    }
    
    public float process( float ballX, float ballVX )
    {
      lastData = new PVector( ballX, ballVX );
      // Ball x maps to about 0 to 1. For example, 400/799.5 gives about 0.5003, and a velocity of
      // 1.5 gives 1.5/4.5, about 0.333.
      float scaledX = ballX / ( width - .5f );
      float scaledVX = ballVX / ballSpeed;
      if ( inputLayer.size() > 0 )
      {
        inputLayer.set( 0, new Neuron( scaledX, 0 ) );
        inputLayer.set( 1, new Neuron( scaledVX, 0 ) );
      }
      else
      {
        inputLayer.add( new Neuron( scaledX, 0 ) );
        inputLayer.add( new Neuron( scaledVX, 0 ) );
      }
      output = 0;
      // calculate new cycle of neuron interactions
      
      // add inputs to hidden layer
      for ( Neuron neuron : hiddenLayer )
      {
        for ( Neuron inputNeuron : inputLayer )
          neuron.signal += inputNeuron.thresh;
        neuron.activated = false;
        if ( neuron.signal >= neuron.thresh )
        {
          // For example, inputs summing to 0.833 fire every neuron whose threshold is at most
          // 0.833 and whose signal started at 0. If 10 of the 20 neurons fire, the return is
          // 8.33/20*800, about 333.
          output += neuron.signal;
          neuron.activated = true;
          neuron.signal = 0;
        }
      }
      
      // normalize the output
      return ( output / hiddenLayer.size() ) * width;
    }
    
    public void render()
    {
      int col = 0;
      int row = 0;
      int size = 30;
      for ( Neuron neuron : hiddenLayer )
      {
        // Lays the neurons out in rows of 5, with each circle's diameter set by the magnitude of
        // its threshold.
        if ( col % 5 == 0 ){ row += 1; col = 0; }
        fill( 238, 221, 130 );
        if ( neuron.activated == true ){ fill( 233, 150, 122 ); }
        float diameter = abs( neuron.thresh * size );
        ellipse( width / 2 - 100 + col * 50, height / 2 - 120 + 40 * row, diameter, diameter );
        col++;
      }
    }
  }
  
  class Neuron
  {
    float thresh;
    float signal;
    boolean activated = false;
    
    Neuron( float thresh, float signal )
    {
      this.thresh = thresh;
      this.signal = signal;
    }
    
    @Override
    public String toString()
    {
      // An asterisk marks a neuron that fired on the last process call.
      if ( activated ) return "*" + thresh;
      return "" + thresh;
    }
  }
  
  class AIPaddle extends Paddle
  {
    float targetPos;
    
    AIPaddle( float x, float y, float w, float h )
    {
      super(  x,  y,  w,  h );
      targetPos = width / 2;
    }
    
    @Override
    public void render()
    {
      pos.x += v;
      // The AI paddle has no deceleration. It moves at full speed and stops once it is within one
      // step of the target, or when it hits a wall.
      if ( abs( targetPos - pos.x ) <= paddleSpeed )
      {
        v = 0;
      }
      else if ( pos.x - dimen.x/2 <= 0 )
      {
        v = 0;
        pos.x = dimen.x/2;
      }
      else if ( pos.x + dimen.x/2 >= width )
      {
        v = 0;
        pos.x = width - dimen.x/2;
      }
      fill( paddleCol );
      rect( pos.x - dimen.x/2, pos.y, dimen.x, dimen.y );
    }
    
    public void target( float targetPos )
    {
      this.targetPos = targetPos;
      System.out.println( "Target: " + this.targetPos );
      // Only the direction is chosen here, and render stops the paddle on arrival.
      if ( targetPos > pos.x ) v = paddleSpeed;
      else v = -1 * paddleSpeed;
    }
  }
  //======================================================================
  
  
  static public void main(String args[]) {
    // Launches the sketch through Processing with a white background outside the drawing area.
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "NeuroPong" });
  }
}
