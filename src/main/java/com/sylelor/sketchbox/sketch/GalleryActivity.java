/*
 * Shows one image loaded from the intent's data URI and lets the user turn it in 90-degree steps,
 * with an animated reset. The accumulated angle is kept in `rotation`, and each animation adds to
 * or subtracts from it only when it ends. Accepting writes the turned image as JPEG into a private
 * file with a random name and returns that name; cancelling returns only the angle. If no image
 * loads, the screen closes at once.
 */
package com.sylelor.sketchbox.sketch;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.task.LoadImageTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class GalleryActivity extends AppCompatActivity {
    private ImageView contentView;
    private ImageButton rotateLeftButton;
    private ImageButton resetButton;
    private ImageButton rotateRightButton;
    /**
     * Accumulated view rotation in degrees, clockwise positive; it can go past 360 or below -360.
     */
    private int rotation=0 ;
	private Bitmap bitmap;
	private int screenHeight;
	private int screenWidth;
	private float density;
	
   /**
    * Folds the angle into -360..360 and keeps its sign. For example, 450 becomes 1*(450-360)=90,
    * -450 becomes -90, and 720 becomes 0, while exactly 360 is left unchanged.
    */
   private int normalizedRotation() {
    	if (Math.abs(rotation) > 360) {
        	rotation = rotation/Math.abs(rotation)*(Math.abs(rotation) - Math.round(Math.abs(rotation)/360)*360);
    	}
    	return rotation;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        density= getResources().getDisplayMetrics().density;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

		setContentView(R.layout.activity_gallery);
        this.contentView = (ImageView) findViewById(R.id.iv_content);
        this.rotateLeftButton = (ImageButton) findViewById(R.id.ib_image_rotate_left);
        this.rotateRightButton = (ImageButton) findViewById(R.id.ib_image_rotate_right);
        this.resetButton = (ImageButton) findViewById(R.id.ib_reset);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// `end` is the angle left over after whole turns. For example, with rotation
					// 450 it is 450-360=90: the view turns from 450 down to 360, which looks the
					// same as 0, and `rotation` ends at 360.
					int end = (rotation - Math.round(rotation/360)*360);
			        ValueAnimator rotationAnimator = ValueAnimator.ofInt(0, end).setDuration(300);
			        rotationAnimator.setInterpolator(new AccelerateInterpolator());
			        rotationAnimator.start();
			        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Integer value = (Integer) animation.getAnimatedValue();
							// During the run the view shows the stored angle minus the animated
							// amount; `rotation` itself changes only when the animation ends.
							contentView.setRotation(rotation - value);
						}
					});
			        rotationAnimator.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animator arg0) {
							rotation -= end;
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
						}
					});
				}		
        	});
        this.rotateLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // Animates 0 to 90 degrees counter-clockwise, and the 90 is committed to
			        // `rotation` only when the animation ends.
			        ValueAnimator rotationAnimator = ValueAnimator.ofInt(0, 90).setDuration(300);
			        rotationAnimator.setInterpolator(new AccelerateInterpolator());
			        rotationAnimator.start();
			        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Integer value = (Integer) animation.getAnimatedValue();
							contentView.setRotation(rotation - value);
						}
					});
			        rotationAnimator.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animator arg0) {
							rotation -= 90;
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
						}
					});
				}		
        	});
        this.rotateRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // Mirrors the left turn in the clockwise direction.
			        ValueAnimator rotationAnimator = ValueAnimator.ofInt(0, 90).setDuration(300);
			        rotationAnimator.setInterpolator(new AccelerateInterpolator());
			        rotationAnimator.start();
			        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Integer value = (Integer) animation.getAnimatedValue();
							contentView.setRotation(rotation + value);
						}
					});
			        rotationAnimator.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animator arg0) {
							rotation += 90;
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
						}
					});
				}		
        	});
        findViewById(R.id.ib_galery_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The angle is returned even on cancel, with no image file.
				intent.putExtra("rotation",rotation);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
    	});
        findViewById(R.id.ib_galery_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filename=String.valueOf(UUID.randomUUID());
				FileOutputStream fos;
				Matrix matrix = new Matrix();
				matrix.postRotate(normalizedRotation());
				// The pixels are turned by the folded angle; the final `true` filters the result
				// so angles that are not right angles are smoothed.
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight() , matrix, true); 
				
				try {
					fos = openFileOutput(filename, Context.MODE_PRIVATE);
	                // Passing through `ObjectOutputStream` wraps the JPEG bytes in its stream
	                // header and block framing, so the file has to be read back with an
	                // `ObjectInputStream`.
	                ObjectOutputStream os = new ObjectOutputStream(fos);
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				    byte[] byteArray = stream.toByteArray();
				    os.write(byteArray , 0, byteArray.length);
	                os.close();
	                fos.close();
	                // Both bitmaps are freed here, which is only fine because the activity
	                // finishes right after.
	                bitmap.recycle();
	                rotatedBitmap.recycle();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Nothing whole was written: no name goes back, and the caller says the
					// image could not be loaded.
					filename = null;
				} catch (IOException e) {
					e.printStackTrace();
					filename = null;
				}
				Intent intent = new Intent();
				intent.putExtra("filename",filename);
				setResult(RESULT_OK, intent);
				finish();
			}
    	});
        Intent intent = getIntent();
		Uri uri = intent.getData();
		LoadImageTask task = new LoadImageTask(this);
		try {
			// `get()` waits for the background load to finish before the layout is sized.
			bitmap = task.execute(uri).get();
			// The image view takes 80% of each screen side; for example, 1080x1920 gives 864x1536.
			contentView.getLayoutParams().width=(int)(screenWidth * 0.8);
			contentView.getLayoutParams().height=(int)(screenHeight * 0.8);
			contentView.setImageBitmap(bitmap);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Nothing was loaded, so there is nothing to turn or accept: the screen closes as cancelled.
		if (bitmap == null) {
			finish();
		}
	}
}
