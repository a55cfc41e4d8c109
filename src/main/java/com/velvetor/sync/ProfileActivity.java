/*
 * Collects a small patient profile (name, birth date, email, phone, height) and a profile photo,
 * and keeps both only in this app's private storage. Each text field is filled from the
 * "nh_patient" preferences when the screen is built, and the save button writes the same keys
 * back, so the key strings in field() calls and in the save handler must stay identical. The photo
 * goes through the system document picker, is re-encoded into the app's files directory as
 * profile_photo.jpg, and is then reloaded by showPicture(). Saving closes the screen with
 * finish().
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProfileActivity extends Activity {
    /**
     * PHOTO is the request code that onActivityResult checks to tell a picker result apart from
     * any other result.
     */
    private static final int GREEN=0xff00b08a, PHOTO=119;
    private EditText name,birth,email,phone,height;
    private ImageView picture;
    /**
     * Converts density-independent units to pixels and rounds to the nearest pixel; at a density
     * of 2.75, dp(53) gives 145.75, which rounds to 146.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private TextView label(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(0xff183932);return t;}
    /**
     * Adds a label above a single-line input and prefills it with the stored value for key, or
     * with an empty string the first time, when only the hint shows.
     */
    private EditText field(LinearLayout p,String l,String key,String hint){p.addView(label(l,14));EditText e=new EditText(this);e.setSingleLine(true);e.setTextSize(16);e.setHint(hint);e.setText(getSharedPreferences("nh_patient",MODE_PRIVATE).getString(key,""));p.addView(e,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(53)));return e;}
    /**
     * Builds a fresh drawable on each call, so the save button does not share its background with
     * any other view.
     */
    private GradientDrawable bg(){GradientDrawable g=new GradientDrawable();g.setColor(GREEN);g.setCornerRadius(dp(14));return g;}
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setStatusBarColor(0xffffffff);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);ScrollView s=new ScrollView(this);s.setFillViewport(true);s.setBackgroundColor(0xfff4f8f7);LinearLayout p=new LinearLayout(this);p.setPadding(dp(22),dp(28),dp(22),dp(28));p.setOrientation(LinearLayout.VERTICAL);s.addView(p);setContentView(s);
        TextView h=label("Mi perfil N&H",25);h.setTypeface(null,Typeface.BOLD);p.addView(h);TextView n=label("Datos personales guardados únicamente en este teléfono",13);n.setTextColor(0xff6e8580);p.addView(n);
        // The picker asks for any openable image; its answer comes back through onActivityResult
        // with PHOTO. A 4000×3000 image is scaled by 640/4000 = 0.16 to 640×480, while a 500×300
        // image keeps scale 1 and is never enlarged.
        picture=new ImageView(this);picture.setScaleType(ImageView.ScaleType.CENTER_CROP);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(104),dp(104));lp.gravity=Gravity.CENTER;lp.topMargin=dp(25);p.addView(picture,lp);showPicture();Button foto=new Button(this);foto.setText("Cambiar fotografía");p.addView(foto);foto.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("image/*");i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(i,PHOTO);});
        name=field(p,"Nombre y apellidos","full_name","Nombre completo");
        birth=field(p,"Fecha de nacimiento","birth","AAAA-MM-DD");
        email=field(p,"Correo electrónico","email","correo@ejemplo.com");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phone=field(p,"Teléfono","phone","Opcional");phone.setInputType(InputType.TYPE_CLASS_PHONE);
        height=field(p,"Altura (cm)","height","Opcional");height.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // An empty birth date is accepted, but any other value must match the NNNN-NN-NN digit
        // pattern, and a mismatch stops before anything is written. Only the shape is checked, so
        // "1990-02-31" passes. All five keys are written in one editor with apply(), which returns
        // before the data reaches disk.
        Button save=new Button(this);save.setText("Guardar mis datos");save.setTextColor(0xffffffff);save.setBackground(bg());LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54));l.topMargin=dp(18);p.addView(save,l);save.setOnClickListener(v->{String birthText=birth.getText().toString().trim();if(!birthText.isEmpty()&&!birthText.matches("\\d{4}-\\d{2}-\\d{2}")){birth.setError("Usa AAAA-MM-DD");return;}SharedPreferences.Editor e=getSharedPreferences("nh_patient",MODE_PRIVATE).edit();e.putString("full_name",name.getText().toString().trim());e.putString("birth",birthText);e.putString("email",email.getText().toString().trim());e.putString("phone",phone.getText().toString().trim());e.putString("height",height.getText().toString().trim());e.apply();Toast.makeText(this,"Perfil guardado en el dispositivo",Toast.LENGTH_SHORT).show();finish();});
    }
    /**
     * A missing or unreadable photo file makes decodeFile return null, and any exception is
     * swallowed; both cases fall through to the built-in placeholder icon.
     */
    private void showPicture(){try{File f=new File(getFilesDir(),"profile_photo.jpg");Bitmap bm=BitmapFactory.decodeFile(f.getAbsolutePath());if(bm!=null){picture.setImageBitmap(bm);return;}}catch(Exception ignored){}picture.setImageResource(android.R.drawable.ic_menu_myplaces);}
    // Downscales the chosen image to at most 640 px on its longer side before saving it as JPEG
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==PHOTO&&c==RESULT_OK&&d!=null){try(InputStream in=getContentResolver().openInputStream(d.getData())){Bitmap bm=BitmapFactory.decodeStream(in);if(bm==null)throw new IOException("Imagen inválida");float scale=Math.min(1f,640f/Math.max(bm.getWidth(),bm.getHeight()));Bitmap out=Bitmap.createScaledBitmap(bm,Math.max(1,Math.round(bm.getWidth()*scale)),Math.max(1,Math.round(bm.getHeight()*scale)),true);try(FileOutputStream o=openFileOutput("profile_photo.jpg",MODE_PRIVATE)){if(!out.compress(Bitmap.CompressFormat.JPEG,85,o))throw new IOException("No se pudo guardar la imagen");}showPicture();}catch(Exception e){Toast.makeText(this,"No se pudo guardar la foto",Toast.LENGTH_LONG).show();}}}
}
