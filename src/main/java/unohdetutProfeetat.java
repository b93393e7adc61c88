/*
 * A Processing sketch that plays a timed audiovisual demo. setup loads an mp3 through Minim, fixes
 * the random seed and prerenders a radial darkening overlay and a triangular credits mask into
 * offscreen buffers. Each frame, draw reads the elapsed milliseconds. Between 4.5 s and 240 s it
 * starts playback once past 5 s, has BallEngine render rotating spheres into an oversized 3D
 * buffer, and layers the gradient, the audio-shaken sphere buffer, the credits and the timed
 * greetings. Outside that window only the gradient over grey is shown.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PGraphics;

public class unohdetutProfeetat extends PApplet {

	int window_width = 1280;
	int window_height = 720;
	
	BallEngine be;
	
	PGraphics buf;
	PGraphics gradient_bg;
	PGraphics credits;
	
  float camera_z = 0; 
  
  int[] colors;
  
  boolean audio_on = false;
  
  float credits_zoom = 0;
  
  Minim minim;  
  AudioPlayer player;
  AudioInput input;
  
  /**
   * Extra pixels added to buf's size, and the pixel shift per unit of sample value: a sample of
   * 0.5 moves buf 10 px left or up.
   */
  int audio_jitter = 20;
  
  
  String[] greets;
  /**
   * Slots are checked by time, and the gaps between them keep the last index, so from 73 s to 75 s
   * the line at index 1 stays on screen.
   */
  int greet_index = 8;
  
  public void settings() {
 	  size(window_width, window_height, P3D); 
  }
  
  public void setup() {

  	minim = new Minim(this);
  	player = minim.loadFile("greensynth12.mp3");
  	
  	
  	// A fixed seed gives the same ball positions and speeds on every run.
  	randomSeed(123456789);
  	
  	// ball colors
  	colors = new int [4];
  	colors[0] = color(234,97,150);
  	colors[1] = color(0,160,227);
  	colors[2] = color(240,241,235);
  	colors[3] = color(254,213,109);
  	
  	greets = new String [9];
  	greets[0] = "TEKOTUOTANTO";
  	greets[1] = "on unohdettu profeetta";
  	
  	greets[2] = "GZRRPLOX";
  	greets[3] = "on unohdettu profeetta";
  	
  	greets[4] = "RAGE MANIFESTO";
  	greets[5] = "on unohdettu profeetta";
  	
  	greets[6] = "HEAR";
  	greets[7] = "on unohdettu profeetta";
  	
  	greets[8] = "";
  	
  	
  	be = new BallEngine(30);
  	buf = createGraphics(window_width + audio_jitter, window_height + audio_jitter, P3D);
  	
  	gradient_bg = createGraphics(window_width, window_height);
  	createGreadientBackground(gradient_bg);
  	
  	credits = createGraphics(window_width, window_height);
  	createCredits(credits);
  	
  }

  public void draw() {
  	// scene runs from 4.5s to 240s, audio starts at 5s
  	if (millis() > 4500 && millis() < 240000) {
  		if (!audio_on && millis() > 5000) {
    		audio_on = true;
    		player.play();
    	}

    background(153);
    
    // The step is proportional to the elapsed time, so the camera accelerates: at 10 s each frame
    // adds 0.02.
    camera_z += 0.000002f * millis();
    
    buf.camera(1.0f, camera_z, 1.0f, 0f, 0f, 0f, 0f, 1f, 0f);
    
    be.draw(buf, player.left.get(512));
    
    // draw background first
    image(gradient_bg, 0, 0);
    
    // Each sample sets a shift of up to audio_jitter pixels, and buf is that much larger than the
    // window so it can move.
    image(buf, player.left.get(0)*-audio_jitter, player.right.get(0)*-audio_jitter);
    
    // credits
    if (millis() > 30000){
    	if (millis() < 50000) {
    		// The zoom grows faster each frame, by 15 px per frame at 30 s. The mask is widened by
    		// the zoom on every side so it stays centred, and after 50 s it is no longer drawn.
    		credits_zoom += millis() * 0.0005f;
    		image(credits, -credits_zoom, -credits_zoom, credits.width +  credits_zoom*2, credits.height + credits_zoom*2);
    	}
    	
    
    } else {
    	// draw the credits unscaled at the origin
    	image(credits, 0, 0);
    }
    
    // greets
    drawGreets();
    
  	} else {
  		background(153);
  		image(gradient_bg, 0, 0);
  	}
  	
  }
  
  public void createGreadientBackground(PGraphics graphics) {
  	int center_x = graphics.width/2;
  	int center_y = graphics.height/2;
  	
  	graphics.beginDraw();
  	graphics.loadPixels();
  	for (int i = 0; i < graphics.height; i++) {
  		for (int j = 0; j < graphics.width; j++) {
  			
  			// Alpha rises with distance from the centre: 0 at the middle and about 146 at a corner
  			// of a 1280x720 buffer, about 734 px away, which darkens the edges.
  			int alpha = parseInt( sqrt( pow(j - center_x, 2) + pow(i - center_y, 2)) * 0.2f);			
  			graphics.pixels[i*graphics.width +j] = color(0, 0, 0, alpha);
  		}
  	}
  	
  	graphics.updatePixels();
  	graphics.endDraw();

  }
  
  public void drawGreets() {
  	if (millis() > 70000 && millis() < 88000) {
  		if (millis() > 70000 && millis() < 72000) {greet_index = 0; };
  		if (millis() > 72000 && millis() < 73000) {greet_index = 1; };
  		
  		if (millis() > 75000 && millis() < 77000) {greet_index = 2; };
  		if (millis() > 77000 && millis() < 78000) {greet_index = 3; };
  		
  		if (millis() > 80000 && millis() < 82000) {greet_index = 4; };
  		if (millis() > 82000 && millis() < 83000) {greet_index = 5; };
  		
  		if (millis() > 85000 && millis() < 87000) {greet_index = 6; };
  		if (millis() > 87000 && millis() < 88000) {greet_index = 7; };
  		
  		int greet_size = 64;
  		// Even indices are names, drawn large in pink, and odd ones are the tagline, drawn smaller
  		// in white.
  		if (greet_index % 2 == 0) {
  			fill(234,97,150); 
  		} else {
  			greet_size = 48;
  			fill(255); 
  		}
  		
  		
  		textSize(greet_size);
  		// For the 64 px size the baseline is 720 - 64 - 30 = 626.
  		text(greets[greet_index], 150, height-greet_size - 30); 
  		
  	}
  }
  
  public void createCredits(PGraphics graphics) {
  	// white fill for the triangle
  	int fill_color = color(255); 
  	
  	graphics.beginDraw();
  	graphics.background(0);
    
  	int margin = 200;
  	
  	graphics.fill(fill_color);
  	// With margin 200 on 1280x720, the apex is at (640,100) and the base runs from (200,520) to
  	// (1080,520).
  	graphics.triangle(graphics.width/2, margin/2, margin, graphics.height - margin, graphics.width - margin, graphics.height - margin);
  	graphics.loadPixels();
  	
  	// turn brightness into inverted black alpha
  	for (int i=0; i < graphics.height; i++) {
  		for (int j=0; j < graphics.width; j++) {
  			// The white triangle becomes fully transparent and the black surround becomes opaque
  			// black, so the credits act as a mask with a triangular window.
  			graphics.pixels[i*graphics.width +j] = color(0f, 0f, 0f, 255f - red(graphics.pixels[i*graphics.width +j]));
  		}
  	}	
  	
  	graphics.updatePixels();
  	
  	int gap = 5;
  	int font_size = 64;
  	
  	graphics.textSize(font_size);
  	
  	// The fill is still white from before the pixel pass, and the text sits below the triangle's
  	// base, at y = 584.
  	graphics.text("Unohdetut Profeetat", margin+100, graphics.height - margin + font_size);

  	// left
  	graphics.pushMatrix();
  	graphics.translate(graphics.width/2, margin/2);
  	graphics.rotate(radians(50));
  	graphics.text("kavo", 150, -50);
  	graphics.popMatrix();
  	
  	// right
  	graphics.pushMatrix();
  	graphics.translate(graphics.width/2 - font_size - gap*2, margin/2 );
  	graphics.rotate(radians(137));
  	graphics.text("Aurora Loop", 0, 10);
  	graphics.popMatrix();
  	
  	graphics.endDraw();
  }
	
	class BallEngine {
		
		int max_balls;
		Ball[] balls;
	  
	  float rotate_single_y = 0; 
	  float rotate_y = 0;

		BallEngine(int max_balls) {
			this.max_balls = max_balls;
			this.balls = new Ball[max_balls];
			
			addBalls();
		}
		
		public void addBalls() {
			
			for (int i=0; i < max_balls; i++) {
				
		    // Colours cycle through the four palette entries, and only the ball at index 3 gets
		    // the god flag.
		    balls[i] = new Ball(random(-400,400), random(-400,400), random(-400,400), random(0.00001f, 0.0001f), colors[i%4], (i==3));
				
			}
		}
		
		public void draw(PGraphics graphics, float audio_level) {
			graphics.beginDraw();
			// Fully transparent clear so the gradient drawn under buf shows through.
			graphics.background(0, 0, 0, 0);
			graphics.noStroke();
					
			// let's make the lights
			graphics.lights();
	 
	    graphics.lightFalloff(1.0f, 0.001f, 0.0f);
	    
	    graphics.sphereDetail(50);
	    
	    float d = 40;
	    
			for (int i=0; i < max_balls; i++) {
				Ball ball = balls[i];
				graphics.fill(ball.c);
			  graphics.pushMatrix();
			  
			  // The angle comes from the total elapsed time, not accumulated per frame: speed
			  // 0.0001 at 60 s gives 6 radians. Rotating before the translate makes each ball
			  // orbit the origin.
			  ball.rotate_y =  ball.speed * millis();
			  ball.rotate_x =  ball.speed *  millis();
			  
			  graphics.rotateY(ball.rotate_y);
			  graphics.rotateX(ball.rotate_x);
			  
			  graphics.translate(ball.x, ball.y, ball.z);

			  graphics.sphere(d);

			  graphics.popMatrix();
				
			}
		
			graphics.endDraw();
		}
		
	}

	class Ball {
		int x;
		int y;
		int z;
	
		float rotate_y;
		float rotate_x;
		float speed;
		int c;
		
		boolean god;
		
		Ball(float x, float y, float z, float speed, int c, boolean god){
			// parseInt truncates the random floats to whole coordinates.
			this.x = parseInt(x);
			this.y = parseInt(y);
			this.z = parseInt(z);
			this.rotate_y = 0;
			this.rotate_x = 0;
			this.speed = speed;
			this.c = c;
			this.god = god;
		}
	}
	
	@Override
	public void dispose() {
		// always close Minim audio classes when you finish with them
		player.close();
		// also stop the Minim object
		minim.stop();
		// The player and Minim are closed before the applet's own disposal runs.
		super.dispose();
	}
	
    public static void main(String args[]) {
        // The sketch name is the last default, so user arguments are appended after it.
        String[] defaultArgs = { "--full-screen", "--bgcolor=#666666", "--hide-stop", "unohdetutProfeetat" };
        
        if (args != null) {
            PApplet.main(concat(defaultArgs, args));
        } else {
            PApplet.main(defaultArgs);
        }
    }
}
