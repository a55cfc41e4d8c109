/*
 * Adds an optional, collapsible exercise demonstration to a screen. offer looks for a viewer URL
 * and then a media URL, checking the exercise, its "media" child, the session and the session's
 * "media" child in that order, and passes each candidate through safe. It then appends a header, a
 * toggle row and a hidden content area to the parent. The WebView is built only on the first
 * expand, is recorded in the caller's active list, and is then paused or resumed as the toggle
 * flips. Model and video files are shown through a generated HTML page, any other accepted URL
 * loads directly, and release destroys every recorded WebView and empties the list.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class ExerciseMediaView {
    /**
     * Opaque ARGB colours used for the toggle text, the kind label and the right-hand header text.
     */
    private static final int INK = 0xFF153B35, TEAL = 0xFF008F76, MUTED = 0xFF607D77;
    /**
     * Module script that only the generated 3D model page references; video pages and directly
     * loaded URLs never include it.
     */
    private static final String MODEL_VIEWER = "https://cdn.jsdelivr.net/npm/@google/model-viewer@4.1.0/dist/model-viewer.min.js";
    private ExerciseMediaView(){}
    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel, so 14 dp at
     * density 2.75 gives 38.5, which rounds to 39.
     */
    private static int dp(Activity a,int v){return Math.round(a.getResources().getDisplayMetrics().density*v);}
    private static GradientDrawable panel(Activity a,int color,int r){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(a,r));return g;}
    /**
     * Bold text uses the medium sans-serif family rather than a bold style flag.
     */
    private static TextView text(Activity a,String s,int sp,int color,boolean bold){TextView t=new TextView(a);t.setText(s);t.setTextColor(color);t.setTextSize(sp);if(bold)t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return t;}
    /**
     * Returns the first key whose trimmed value is non-empty and is not the literal text "null" in
     * any case, so {"viewer_url":" null ","embed_url":"x"} yields "x". A null object or no match
     * gives "".
     */
    private static String field(JSONObject o,String... names){if(o==null)return"";for(String k:names){String v=o.optString(k,"").trim();if(!v.isEmpty()&&!"null".equalsIgnoreCase(v))return v;}return"";}
    // Accepts only https URLs on the allowed hosts; site-relative paths resolve against the app host.
    private static String safe(String raw){
        // A single leading slash makes the path site-relative. A protocol-relative "//" value is
        // left unchanged, has no scheme after parsing, and is rejected below.
        if(raw==null||raw.trim().isEmpty())return"";String url=raw.trim();if(url.startsWith("/")&&!url.startsWith("//"))url="https://appsite.example"+url;
        // Rejects anything that is not https, carries a user-info part, or has no host. The
        // lowercased host must equal one of the two allowed domains or end with "." plus that
        // domain. The leading dot stops a host that only ends in the same letters from matching.
        // Parse failures fall through to "".
        try{Uri u=Uri.parse(url);if(!"https".equalsIgnoreCase(u.getScheme())||u.getUserInfo()!=null)return"";String h=u.getHost();if(h==null)return"";h=h.toLowerCase(Locale.ROOT);if(h.equals("appsite.example")||h.endsWith(".appsite.example")||h.equals("mainsite.example")||h.endsWith(".mainsite.example"))return u.toString();}catch(Exception ignored){}
        return"";
    }
    /**
     * Classification uses only the lowercased path, so a query string cannot hide the extension:
     * ".../squat.GLB?v=2" has the path "/squat.GLB" and counts as a model.
     */
    private static boolean model(String u){try{String p=Uri.parse(u).getPath();return p!=null&&(p.toLowerCase(Locale.ROOT).endsWith(".glb")||p.toLowerCase(Locale.ROOT).endsWith(".gltf"));}catch(Exception e){return false;}}
    private static boolean video(String u){try{String p=Uri.parse(u).getPath();return p!=null&&(p.toLowerCase(Locale.ROOT).endsWith(".mp4")||p.toLowerCase(Locale.ROOT).endsWith(".webm"));}catch(Exception e){return false;}}
    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice. Quotes are
     * escaped because the URL sits inside single-quoted attributes.
     */
    private static String esc(String s){return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");}
    /**
     * Video takes precedence when both flags are set, and the result is "" when neither is set. In
     * the model page, a poster note shows while loading, Pausar toggles paused and swaps its
     * label, and Reiniciar rewinds currentTime to 0, resuming if paused. The error listener turns
     * the status note red. The load listener reports whether availableAnimations is non-empty.
     */
    private static String html(String url,boolean model,boolean video){String u=esc(url);if(video)return"<!DOCTYPE html><html lang='es'><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'><style>html,body{margin:0;width:100%;height:100%;overflow:hidden;background:#eef4f0;color:#173c36;font:14px system-ui,-apple-system,sans-serif}model-viewer,video{width:100%;height:100%;object-fit:contain;background:radial-gradient(circle at 50% 55%,#ffffff 0,#e7f0eb 90%)}.note{position:absolute;bottom:12px;left:10px;right:10px;text-align:center;background:#fffdf7ee;padding:7px;border-radius:9px;font-size:12px}.err{color:#b44940}.controls{position:absolute;top:10px;right:10px;display:flex;gap:6px}.controls button{border:1px solid #bfdad0;background:#fffdf7ee;color:#115849;border-radius:9px;padding:8px 10px;font-weight:600;font-size:12px}</style></head><body><video controls playsinline preload='metadata' src='"+u+"'></video></body></html>";return model?"<!DOCTYPE html><html lang='es'><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'><style>html,body{margin:0;width:100%;height:100%;overflow:hidden;background:#eef4f0;color:#173c36;font:14px system-ui,-apple-system,sans-serif}model-viewer,video{width:100%;height:100%;object-fit:contain;background:radial-gradient(circle at 50% 55%,#ffffff 0,#e7f0eb 90%)}.note{position:absolute;bottom:12px;left:10px;right:10px;text-align:center;background:#fffdf7ee;padding:7px;border-radius:9px;font-size:12px}.err{color:#b44940}.controls{position:absolute;top:10px;right:10px;display:flex;gap:6px}.controls button{border:1px solid #bfdad0;background:#fffdf7ee;color:#115849;border-radius:9px;padding:8px 10px;font-weight:600;font-size:12px}</style><script type='module' src='"+MODEL_VIEWER+"'></script></head><body><model-viewer src='"+u+"' camera-controls autoplay shadow-intensity='0.65' exposure='1.05' interaction-prompt='auto' touch-action='pan-y'><div class='note' slot='poster'>Cargando el modelo 3D…</div></model-viewer><div class='controls'><button id='play' type='button' aria-label='Pausar o reanudar animación'>Pausar</button><button id='reset' type='button'>Reiniciar</button></div><div id='status' class='note'>Gira el modelo con el dedo · animación si el archivo la incluye</div><script>const m=document.querySelector('model-viewer'),s=document.getElementById('status');const play=document.getElementById('play');play.addEventListener('click',()=>{if(m.paused){m.play();play.textContent='Pausar'}else{m.pause();play.textContent='Reanudar'}});document.getElementById('reset').addEventListener('click',()=>{m.currentTime=0;if(m.paused){m.play();play.textContent='Pausar'}});m.addEventListener('error',()=>{s.classList.add('err');s.textContent='No se pudo cargar el archivo 3D. Comprueba la URL publicada.'});m.addEventListener('load',()=>{s.textContent=(m.availableAnimations&&m.availableAnimations.length?'Animación 3D · toca y gira el modelo':'Modelo 3D interactivo · sin animación incluida')});</script></body></html>":"";}

    /**
     * Returns false and adds no views when no acceptable URL exists. The caller owns active and
     * must later pass it to release.
     */
    static boolean offer(Activity activity,LinearLayout parent,JSONObject ex,JSONObject session,List<WebView> active){
        // em and sm are null when the owner is null or has no "media" object; field treats null as
        // no match.
        JSONObject em=ex==null?null:ex.optJSONObject("media"),sm=session==null?null:session.optJSONObject("media");
        // First non-empty value wins, so an exercise-level value shadows anything in its media
        // object or in the session.
        String raw=field(ex,"viewer_url","viewer_3d_url","exercise_3d_url","media_3d_url","preview_3d_url","embed_url","animation_viewer_url","three_d_url");if(raw.isEmpty())raw=field(em,"viewer_url","embed_url","url_3d");
        if(raw.isEmpty())raw=field(session,"viewer_url","viewer_3d_url","exercise_3d_url","media_3d_url","preview_3d_url","embed_url","animation_viewer_url","three_d_url");if(raw.isEmpty())raw=field(sm,"viewer_url","embed_url","url_3d");
        // Media lookup follows the same four-level order but with model, animation and video keys.
        String media=field(ex,"model_url","model3d_url","glb_url","gltf_url","animation3d_url","animation_url","demonstration_url","demo_url","video_url");if(media.isEmpty())media=field(em,"model_url","glb_url","animation_url","video_url");
        if(media.isEmpty())media=field(session,"model_url","model3d_url","glb_url","gltf_url","animation3d_url","animation_url","demonstration_url","demo_url","video_url");if(media.isEmpty())media=field(sm,"model_url","glb_url","animation_url","video_url");
        // A viewer that fails safe falls back to the media URL. For example, an http viewer
        // becomes "" and an accepted https .glb media URL is used instead.
        String safeViewer=safe(raw),safeMedia=safe(media);String url=safeViewer.isEmpty()?safeMedia:safeViewer;if(url.isEmpty())return false;
        // The wrapper is appended at the end of parent.
        boolean model=model(url),video=video(url);LinearLayout wrap=new LinearLayout(activity);wrap.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.topMargin=dp(activity,14);parent.addView(wrap,lp);
        // The label gets width 0 and weight 1, so it fills the row and pushes the second text to
        // the right edge. The label is chosen by checking model first, then video.
        LinearLayout top=new LinearLayout(activity);top.setGravity(Gravity.CENTER_VERTICAL);wrap.addView(top);top.addView(text(activity,model?"MODELO 3D":video?"DEMOSTRACIÓN EN VÍDEO":"DEMOSTRACIÓN INTERACTIVA",11,TEAL,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));top.addView(text(activity,"ORCHARD FITNESS",10,MUTED,true));
        TextView toggle=text(activity,"Ver demostración dentro de Fitness   ›",13,INK,true);toggle.setGravity(Gravity.CENTER_VERTICAL);toggle.setPadding(dp(activity,13),dp(activity,14),dp(activity,13),dp(activity,14));toggle.setBackground(panel(activity,0xFFE8F4EF,14));toggle.setContentDescription("Mostrar u ocultar la demostración");LinearLayout.LayoutParams toggleLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);toggleLp.topMargin=dp(activity,9);wrap.addView(toggle,toggleLp);
        // Content starts GONE, so no WebView exists and nothing loads until the user taps.
        LinearLayout content=new LinearLayout(activity);content.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams contentLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);contentLp.topMargin=dp(activity,9);wrap.addView(content,contentLp);content.setVisibility(View.GONE);
        // A one-element array lets the lambdas replace the WebView reference while keeping the
        // local effectively final.
        WebView[] current={null};
        // Set when the main frame fails to load, so the next expand retries it.
        boolean[] failed={false};
        // The WebView is created lazily on first expand and paused/resumed on later toggles.
        toggle.setOnClickListener(v->{
            // Collapsing hides the content, restores the label and pauses the WebView instead of
            // destroying it.
            if(content.getVisibility()==View.VISIBLE){content.setVisibility(View.GONE);toggle.setText("Ver demostración dentro de Fitness   ›");if(current[0]!=null)current[0].onPause();return;}
            // A second expand resumes the existing WebView without reloading, which keeps the
            // page's current state, unless its main frame failed to load: then it reloads.
            content.setVisibility(View.VISIBLE);toggle.setText("Ocultar demostración   ⌃");WebView reuse=current[0];if(reuse!=null){reuse.onResume();if(failed[0]){failed[0]=false;reuse.reload();}return;}
            // The view is added to active before loading, so release can reach it even if it is
            // never collapsed. JavaScript stays on for the model page controls. DOM storage, file
            // and content access, mixed content and third-party cookies are all refused, and media
            // playback needs a user gesture.
            WebView web=new WebView(activity);current[0]=web;active.add(web);web.setBackgroundColor(0xFFEEF4F0);web.setLayerType(View.LAYER_TYPE_HARDWARE,null);WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(false);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setMediaPlaybackRequiresUserGesture(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
            // Only main-frame navigations are checked, and returning true blocks targets that fail
            // safe. Load errors change the label only for the main frame and only while this view
            // is still current.
            web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){if(!request.isForMainFrame())return false;return safe(request.getUrl().toString()).isEmpty();}@Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame()){activity.runOnUiThread(()->{if(current[0]==web){failed[0]=true;toggle.setText("No se pudo cargar · Reintentar cerrando la vista");}});}}});
            // The view has a fixed 243 dp height. Generated pages load as an HTML string with the
            // app host as base URL, and all other URLs load directly.
            web.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(activity,243)));content.setBackground(panel(activity,0xFFEEF4F0,16));content.addView(web);if(model||video)web.loadDataWithBaseURL("https://appsite.example/",html(url,model,video),"text/html","UTF-8",null);else web.loadUrl(url);
        });
        return true;
    }
    /**
     * Each view is stopped, blanked, paused, detached and destroyed. A per-view catch lets a
     * failure on one view leave the others processed, and clearing the list means a second call
     * does nothing.
     */
    static void release(List<WebView> active){for(WebView w:active){try{w.stopLoading();w.loadUrl("about:blank");w.onPause();ViewGroup p=(ViewGroup)w.getParent();if(p!=null)p.removeView(w);w.destroy();}catch(Exception ignored){}}active.clear();}
}
