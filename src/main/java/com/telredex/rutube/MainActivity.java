/*
 * Runs a single-activity video client that rebuilds its whole view tree for each section (home
 * shelves, search, saved downloads) and for the player page, fetches feeds on background threads
 * and passes downloads to DownloadService. The volatile job counter is the shared generation
 * stamp: cancel() and load() raise it, and each background callback compares its captured id with
 * job before it touches the UI or writes files, so stale results are dropped. Feed sockets are
 * tracked in feedConnections under feedsLock, so a newer job can cancel an older one's requests.
 * Playback starts only once Store reports the clip ready, either at once or later, when the 800 ms
 * refresh loop sees the download finish while waitingDownload is set.
 */
package com.telredex.rutube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Section pages and the player page are built directly in code with no layout resources, and each
 * one replaces the previous content view through frame().
 */
public class MainActivity extends Activity {
 /**
  * Colours are ARGB ints with full alpha: page background, card/panel fill, secondary text and
  * accent red.
  */
 final int BG = 0xff171b21, PANEL = 0xff242c36, MUTED = 0xffa0adbd, RED = 0xffef2948;
 /**
  * Held only by feed threads around their file writes, with job re-checked inside, so two feed
  * threads never write feed files at the same time and a thread whose job has become outdated
  * skips its write.
  */
 final Object feedWriteLock = new Object();
 /**
  * feedsLock guards feedConnections, which holds the live Net forks of the current feed job.
  * downloadsStamp is the last queue snapshot drawn by cached(). downloadRefresh re-posts itself
  * every 800 ms until destroyed is set, and onPause/onResume start and stop it.
  */
 final Object feedsLock = new Object(); final HashSet<Net> feedConnections = new HashSet<Net>(); Store store; Net net; Covers covers; Emoji emoji; String section = "Главная", downloadsStamp = ""; Handler downloadHandler = new Handler(); boolean resumePlayback, waitingDownload; final Runnable downloadRefresh = new Runnable() { public void run() { if (!destroyed) { refreshDownloads(); downloadHandler.postDelayed(this, 800); } } };
 /**
  * job is volatile because feed threads read it to decide whether their results still count. shown
  * is the clip list the Cards adapter draws. images is a two-thread pool shared by avatar loads.
  */
 LinearLayout root,header,body,categoriesBar;ListView list;EditText search;TextView message,downloadButton;VideoView player;volatile int job;ImageView playerCover;Clip playing;boolean destroyed;ExecutorService images=Executors.newFixedThreadPool(2);ArrayList<Clip> shown=new ArrayList<Clip>();

 /**
  * Converts dp to pixels rounded to nearest, e.g. dp(23) at density 1.5 gives 34.5 + 0.5 = 35 px.
  */
 public int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
 /**
  * Text goes through the emoji renderer once it is loaded; onCreate sets emoji before building any
  * view, so all later labels get it.
  */
 public TextView text(String s,int sp,int c){TextView t=new TextView(this);t.setText(emoji==null?s:emoji.render(s));t.setTextSize(sp);t.setTypeface(Typeface.SANS_SERIF);t.setTextColor(c);return t;}
 /**
  * The Runnable runs on every click; the 48 dp minimum height keeps each button a full touch
  * target even at small text sizes.
  */
 public TextView button(String s,final Runnable r){TextView b=text(s,15,Color.WHITE);b.setGravity(Gravity.CENTER);b.setPadding(dp(12),dp(6),dp(12),dp(6));b.setSingleLine(true);b.setTag("button");b.setMinHeight(dp(48));b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){r.run();}});return b;}
 /**
  * Corner radius is given in dp and converted here, so callers pass design values such as 10 or
  * 24.
  */
 public android.graphics.drawable.GradientDrawable bg(int c,int r){android.graphics.drawable.GradientDrawable d=new android.graphics.drawable.GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}

 /**
  * If Store, Net or Covers fail to build, the error is shown in a dialog and startup continues;
  * home() then stops after frame(), because it returns early while store or net is null.
  */
 @Override public void onCreate(Bundle state){super.onCreate(state);emoji=Emoji.get(getAssets());try{store=new Store(getFilesDir());net=new Net(getAssets().open("roots.pem"));covers=new Covers(this,net);}catch(Exception e){new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("Закрыть",null).show();}
  // A single "resume" command restarts the whole queue, so the loop breaks at the first pending
  // item instead of sending one command per item.
  ArrayList<DownloadQueue.Item> saved=DownloadService.items(this);for(DownloadQueue.Item item:saved)if(item.pending()){try{DownloadService.send(this,"resume",null);}catch(Exception ignored){}break;}
  // The "downloads" extra opens the saved section directly; a "clip" extra holds a clip's JSON and
  // opens the player over the home page, and returnFromPlayer() then finishes the activity instead
  // of returning to a list.
  boolean shortcut=getIntent().getBooleanExtra("downloads",false);home(shortcut?"Моё":"Главная");String playClip=getIntent().getStringExtra("clip");if(playClip!=null){try{open(new Clip(new org.json.JSONObject(playClip)));}catch(Exception ignored){}}}

 /**
  * Tears down whatever page is current. job is raised first so the following cancelFeedRequests()
  * matches it and closes every feed socket, and so pending callbacks see a changed id.
  * savePosition() must run before stopPlayback() and before playing is cleared, because it needs
  * both.
  */
 public void cancel(){playerCover=null;waitingDownload=false;downloadButton=null;job++;cancelFeedRequests();savePosition();if(player!=null){player.stopPlayback();player=null;}playing=null;}
 /**
  * Stores the playback position in milliseconds per clip id under "pos_<id>"; start() reads it
  * back and open's delete menu item removes it.
  */
 public void savePosition(){if(player==null||playing==null)return;try{getPreferences(MODE_PRIVATE).edit().putInt("pos_"+playing.id,player.getCurrentPosition()).commit();}catch(Exception ignored){}}
 /**
  * Wraps a 23 dp vector icon in a 44×48 dp touch frame; the key doubles as the accessibility
  * description.
  */
 public View icon(String key,final Runnable r){android.widget.FrameLayout b=new android.widget.FrameLayout(this);b.setContentDescription(key);Ui.Icon i=new Ui.Icon(this,key,MUTED);b.addView(i,new android.widget.FrameLayout.LayoutParams(dp(23),dp(23),Gravity.CENTER));b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){r.run();}});b.setLayoutParams(new LinearLayout.LayoutParams(dp(44),dp(48)));return b;}

 /**
  * Starts a fresh page: pending cover loads for the old views are cancelled, and a new root
  * replaces the content view, so any field pointing at an old view (list, message, search) refers
  * to a detached view until it is reassigned.
  */
 public void frame(){if(covers!=null)covers.cancelRequests();root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(BG);setContentView(root);
  header=new LinearLayout(this);header.setBackgroundColor(0xff1c232b);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(16),0,dp(8),0);
  // A long press on the logo copies the last feed report to the clipboard, the same action as a
  // long press on the loading message.
  header.addView(new Ui.Logo(this),new LinearLayout.LayoutParams(0,dp(54),1));header.getChildAt(0).setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){copyReport();return true;}});header.addView(icon("search",new Runnable(){public void run(){home("Поиск");}}));header.addView(icon("person",new Runnable(){public void run(){home("Моё");}}));root.addView(header);
  // body takes all remaining height (weight 1, height 0) and holds the section content; nav()
  // later appends the bottom bar below it.
  body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);root.addView(body,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));}

 /**
  * Draws four equal-width tabs; the tab whose name equals section is white and the rest muted, and
  * each tap calls home() with that tab's name, so the catalogue tab opens the topic dialog instead
  * of a page.
  */
 public void nav(){LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setBackgroundColor(0xff1c232b);String[]name={"Главная","Каталог","Поиск","Моё"};String[]key={"home","grid","search","person"};for(int i=0;i<4;i++){final String item=name[i];LinearLayout b=new LinearLayout(this);b.setOrientation(LinearLayout.VERTICAL);b.setGravity(Gravity.CENTER);b.setPadding(dp(2),dp(8),dp(2),dp(7));int ink=section.equals(item)?Color.WHITE:MUTED;b.addView(new Ui.Icon(this,key[i],ink),new LinearLayout.LayoutParams(dp(22),dp(22)));TextView label=text(item,10,ink);label.setGravity(Gravity.CENTER);label.setSingleLine(true);label.setPadding(0,dp(3),0,0);b.addView(label);b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){home(item);}});bar.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));}root.addView(bar);}

 /**
  * Choosing a topic first switches to the search page (which builds the search field) and only
  * then fills the field and loads, because search is null or stale before home("Поиск") runs.
  */
 public void categories(){final String[]topics={"Музыка","Игры","Наука","Спорт","Юмор","Технологии"};new AlertDialog.Builder(this).setTitle("Каталог").setItems(topics,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){home("Поиск");search.setText(topics[which]);load(topics[which]);}}).show();}
 /**
  * "Кэш" is an alias for the saved section. The catalogue only shows its dialog and keeps the
  * current page intact. For other names the current page is cancelled, section is updated and
  * frame() rebuilds from scratch.
  */
 public void home(String next){if(next.equals("Кэш"))next="Моё";if(next.equals("Каталог")){categories();return;}cancel();section=next;frame();if(store==null||net==null)return;
  // Search hides the header and puts a back arrow, the field and a search icon in its place; the
  // keyboard's search or done action also submits. Home gets a horizontal topic strip: a tap
  // recolours every TextView tab in categoriesBar (the grid icon is a FrameLayout and is skipped)
  // and loads that topic, with the "Главная" tab loading the empty query, meaning the popular
  // feed.
  if(next.equals("Поиск")){header.setVisibility(View.GONE);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(8),dp(8),dp(8));row.addView(icon("back",new Runnable(){public void run(){home("Главная");}}));search=new EditText(this);search.setBackgroundDrawable(bg(PANEL,9));search.setPadding(dp(12),dp(8),dp(8),dp(8));search.setTextSize(15);search.setSingleLine(true);search.setTextColor(Color.WHITE);search.setHintTextColor(MUTED);search.setHint("Поиск видео");row.addView(search,new LinearLayout.LayoutParams(0,dp(50),1));row.addView(icon("search",new Runnable(){public void run(){submit();}}));body.addView(row);search.setOnEditorActionListener(new TextView.OnEditorActionListener(){public boolean onEditorAction(TextView v,int action,KeyEvent key){if(action==EditorInfo.IME_ACTION_SEARCH||action==EditorInfo.IME_ACTION_DONE){submit();return true;}return false;}});}else if(next.equals("Главная")){HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setBackgroundColor(0xff1c232b);scroller.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(this);categoriesBar=row;row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(4),dp(8),dp(12));View more=icon("grid",new Runnable(){public void run(){categories();}});more.setBackgroundDrawable(bg(PANEL,10));row.addView(more);String[]topics={"Главная","Музыка","Игры","Наука","Спорт"};for(String topic:topics){TextView b=button(topic,new Runnable(){public void run(){if(categoriesBar!=null)for(int c=0;c<categoriesBar.getChildCount();c++){View item=categoriesBar.getChildAt(c);if(item instanceof TextView){TextView tab=(TextView)item;boolean active=tab.getText().toString().equals(topic);tab.setBackgroundDrawable(bg(active?0xff00a7e6:PANEL,10));tab.setTextColor(active?Color.WHITE:MUTED);}}load(topic.equals("Главная")?"":topic);}});b.setMinHeight(dp(40));b.setTextSize(14);b.setTextColor(topic.equals("Главная")?Color.WHITE:MUTED);b.setBackgroundDrawable(bg(topic.equals("Главная")?0xff00a7e6:PANEL,10));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(dp(8),0,0,0);row.addView(b,p);}scroller.addView(row);body.addView(scroller);}
  // message is the status line that load(), status() and cached() write into; it is recreated for
  // every page.
  message=text(next.equals("Моё")?"Сохранённые видео":"",13,MUTED);message.setPadding(dp(16),dp(6),dp(16),dp(6));body.addView(message);
  // The heading is a non-selectable header at position 0, so list rows are shifted by one: row 1
  // maps to shown[0]. On home, rows are shelves whose cards take their own clicks, so the row
  // click is ignored there.
  list=new ListView(this);list.setCacheColorHint(BG);list.setDivider(null);list.setPadding(dp(12),0,dp(12),0);list.setClipToPadding(false);TextView heading=text(next.equals("Моё")?"Сохранённые видео":next.equals("Поиск")?"Видео":"Для вас",21,Color.WHITE);heading.setTypeface(Typeface.DEFAULT,Typeface.BOLD);heading.setPadding(dp(2),dp(10),0,dp(14));list.addHeaderView(heading,null,false);list.setSelector(android.R.color.transparent);body.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));list.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?>a,View v,int row,long id){if(!section.equals("Главная")&&row>0&&row<=shown.size())open(shown.get(row-1));}});
  // The bottom bar is added after the list so it sits below it. Home loads the popular feed, the
  // saved section reads local downloads, and any other page (search) shows last-search.json when
  // it parses, otherwise a hint to search or paste a link.
  nav();if(next.equals("Моё"))cached();else if(next.equals("Главная"))load("");else{File last=new File(getFilesDir(),"last-search.json");try{show(Clip.parse(Store.read(last)));message.setText("Последние результаты");}catch(Exception e){message.setText("Ищи видео или вставь ссылку");}}}
 /**
  * A pasted link with a 32-character hex id after rutube.ru/video/ or rutube.ru/play/embed/ opens
  * the player directly with a placeholder title; any other text is sent as a search query. Blank
  * input does nothing.
  */
 public void submit(){String query=search.getText().toString().trim();if(query.length()==0)return;InputMethodManager input=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);input.hideSoftInputFromWindow(search.getWindowToken(),0);Matcher link=Pattern.compile("rutube\\.ru/(?:video/|play/embed/)([a-fA-F0-9]{32})").matcher(query);if(link.find())try{org.json.JSONObject o=new org.json.JSONObject();o.put("id",link.group(1));o.put("title","Видео Rutube");open(new Clip(o));}catch(Exception ignored){}else load(query);}
 /**
  * Once an adapter is set, ListView wraps it in HeaderViewListAdapter because of the heading, so
  * an existing Cards is found by unwrapping and only notified; a new Cards is created only on the
  * first call for a freshly built list.
  */
 public void show(ArrayList<Clip> clips){shown=clips;if(list.getAdapter()instanceof HeaderViewListAdapter){ListAdapter wrapped=((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter();if(wrapped instanceof Cards){((Cards)wrapped).notifyDataSetChanged();return;}}list.setAdapter(new Cards());}
 /**
  * Hex SHA-256 of the query, used as a file name: 32 bytes give 64 characters. The & 255 turns a
  * signed byte such as -1 into 255, so it prints "ff". If hashing fails every query shares the key
  * "home".
  */
 public String fileKey(String value){try{byte[]digest=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));StringBuilder out=new StringBuilder();for(byte one:digest)out.append(String.format(java.util.Locale.US,"%02x",one&255));return out.toString();}catch(Exception error){return "home";}}
 /**
  * Uses the current job, so called right after job changes it always matches and cancels every
  * tracked feed socket.
  */
 public void cancelFeedRequests(){cancelFeedRequests(job);}
 /**
  * Cancels only when id is still the current job, so a finishing old feed thread cannot close
  * sockets that belong to a newer job.
  */
 public void cancelFeedRequests(int id){synchronized(feedsLock){if(job==id){for(Net connection:feedConnections)connection.cancel();feedConnections.clear();}}}
 // Shows the saved feed first, then fetches a fresh one; results of an outdated job are dropped.
 public void load(final String query){final int id=++job;cancelFeedRequests();if(covers!=null)covers.cancelRequests();File disk=new File(getFilesDir(),"feed-"+fileKey(query)+".json");show(new ArrayList<Clip>());message.setVisibility(View.VISIBLE);message.setText("Загрузка…");message.setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View view){copyReport();return true;}});
  // On a background thread the saved feed is shown first, if present, and marks that a fallback
  // exists. Each request in FeedLoader forks Net, registers under feedsLock and refuses to start
  // (InterruptedIOException) if the job is already outdated, which stops a cancelled job from
  // adding sockets after the set was cleared. Partial card batches are shown as they arrive. An
  // empty result sets a "no videos" status and clears the list. Results are saved per query, and
  // non-empty queries also go to last-search.json. The finally block closes leftover sockets and
  // writes the feed report, both only for the current job.
  new Thread(new Runnable(){public void run(){FeedLoader feed=new FeedLoader();boolean fallback=false;try{try{final ArrayList<Clip>old=Clip.parse(Store.read(disk));fallback=!old.isEmpty();if(old.size()>0)runOnUiThread(new Runnable(){public void run(){if(id==job)show(old);}});}catch(Exception noSaved){}try{ArrayList<Clip>clips=feed.load(query.length()==0?"https://rutube.ru/api/feeds/popular/?page=1&format=json":"https://rutube.ru/api/search/video/?query="+URLEncoder.encode(query,"UTF-8")+"&page=1&format=json",new FeedLoader.Transport(){public String read(String address)throws java.io.IOException,org.json.JSONException{Net request=net.fork().quickRequests();synchronized(feedsLock){if(!active())throw new InterruptedIOException("Отменено");feedConnections.add(request);}try{return request.read(address);}finally{synchronized(feedsLock){feedConnections.remove(request);}}}public boolean active(){return id==job;}},new FeedLoader.Progress(){public void cards(final ArrayList<Clip>fresh){runOnUiThread(new Runnable(){public void run(){if(id!=job)return;show(fresh);message.setVisibility(View.GONE);}});}});if(id!=job)return;if(clips.isEmpty())status(id,"По этому запросу нет доступных видео");if(clips.isEmpty())runOnUiThread(new Runnable(){public void run(){if(id==job)show(clips);}});String serialized=FeedLoader.serialize(clips);synchronized(feedWriteLock){if(id==job){Store.write(disk,serialized);if(query.length()>0)Store.write(new File(getFilesDir(),"last-search.json"),serialized);}}}catch(Exception error){status(id,"Не удалось обновить. "+safe(error)+(fallback?" · показано сохранённое":""));}}finally{if(id==job){cancelFeedRequests(id);synchronized(feedWriteLock){if(id==job){try{Store.write(new File(getFilesDir(),"feed-report.txt"),"Rube 0.10\n"+feed.report);}catch(Exception ignored){}}}}}}},"Rube feed").start();}
 /**
  * Reads the report written at the end of load(); if no load has finished yet the read fails and
  * the toast asks for a feed refresh first.
  */
 public void copyReport(){try{String report=Store.read(new File(getFilesDir(),"feed-report.txt"));((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setText(report);Toast.makeText(this,"Отчёт о загрузке скопирован",Toast.LENGTH_SHORT).show();}catch(Exception error){Toast.makeText(this,"Сначала обнови ленту",Toast.LENGTH_SHORT).show();}}
 /**
  * Queue items that are neither ready nor "done" come first so downloads in progress appear at the
  * top; then every stored entry with a readable info.json that is ready or has partial parts is
  * added. known.add() returns false for an id already listed, so a clip in both the queue and the
  * store appears once. Saving the stamp at the end stops refreshDownloads() from rebuilding the
  * same list straight away.
  */
 public void cached(){ArrayList<Clip>clips=new ArrayList<Clip>();HashSet<String>known=new HashSet<String>();ArrayList<DownloadQueue.Item>queue=DownloadService.items(this);int active=0;for(DownloadQueue.Item item:queue){if(item.pending())active++;boolean ready=false;try{ready=store.ready(item.clip.id);}catch(Exception ignored){}if(!ready&&!"done".equals(item.state)){clips.add(item.clip);known.add(item.clip.id);}}for(File entry:store.entries()){try{Clip cached=new Clip(new org.json.JSONObject(Store.read(new File(entry,"info.json"))));if((store.ready(cached.id)||store.hasParts(cached.id))&&known.add(cached.id))clips.add(cached);}catch(Exception ignored){}}show(clips);message.setText((active>0?"В очереди: "+active+" · ":"")+"В памяти: "+mb(Store.size(store.root))+" МБ");downloadsStamp=downloadStamp();}
 /**
  * Concatenates id, state and status of every queue item, so any change in progress text or state
  * yields a different string for refreshDownloads() to compare.
  */
 public String downloadStamp(){StringBuilder value=new StringBuilder();for(DownloadQueue.Item item:DownloadService.items(this))value.append(item.clip.id).append(item.state).append(item.status);return value.toString();}
 /**
  * A live clip raises LiveException, whose message is shown via safe(). If the clip on screen is
  * the one queued, waitingDownload makes the refresh loop start playback when the file becomes
  * ready.
  */
 public void download(Clip clip){try{if(clip.live)throw new Playback.LiveException();if(store.ready(clip.id)){Toast.makeText(this,"Видео уже скачано · открой «Моё»",Toast.LENGTH_SHORT).show();return;}DownloadService.send(this,"enqueue",clip);if(playing!=null&&playing.id.equals(clip.id))waitingDownload=true;Toast.makeText(this,"Добавлено в загрузки · раздел «Моё»",Toast.LENGTH_SHORT).show();}catch(Exception error){Toast.makeText(this,safe(error),Toast.LENGTH_LONG).show();}}
 /**
  * Label order matches the checks: a finished file wins, then a pending queue item offers stop,
  * otherwise download. Store errors fall through to the queue check.
  */
 public String downloadLabel(Clip clip){try{if(store.ready(clip.id))return "Скачано";}catch(Exception ignored){}DownloadQueue.Item item=DownloadService.item(this,clip.id);return item!=null&&item.pending()?"Остановить":"Скачать";}
 /**
  * A busy download is cancelled and waitingDownload cleared so the player stops waiting for it;
  * otherwise the tap starts a download through download().
  */
 public void downloadAction(Clip clip){try{if(DownloadService.busy(this,clip.id)){waitingDownload=false;DownloadService.send(this,"cancel",clip);if(playing!=null&&playing.id.equals(clip.id))message.setText("Загрузка остановлена. Нажми «Скачать», чтобы повторить.");}else download(clip);}catch(Exception error){Toast.makeText(this,safe(error),Toast.LENGTH_LONG).show();}}
 /**
  * Called every 800 ms. In the player it updates the button label and, if waiting, either starts
  * the now-ready file under the current job or mirrors the queue status, stopping the wait when
  * the item is no longer pending (live clips get the live-stream notice). In the player it returns
  * before the list step. In the saved section it rebuilds only when the queue stamp changed,
  * restoring the first visible row and its pixel offset so the list does not jump.
  */
 public void refreshDownloads(){if(store==null)return;if(player!=null&&playing!=null){try{boolean ready=store.ready(playing.id);DownloadQueue.Item item=DownloadService.item(this,playing.id);if(downloadButton!=null)downloadButton.setText(downloadLabel(playing));if(waitingDownload&&ready){waitingDownload=false;start(job,playing,player,store.video(playing.id));}else if(waitingDownload&&item!=null){message.setText(item.status);if(!item.pending()){waitingDownload=false;if(playing.live)message.setText("Это прямой эфир. В этой версии Rube доступны записи видео. Открой профиль канала, чтобы выбрать запись.");}}}catch(Exception ignored){}return;}if(section.equals("Моё")&&list!=null){String next=downloadStamp();if(!next.equals(downloadsStamp)){int row=list.getFirstVisiblePosition();View first=list.getChildAt(0);int scroll=first==null?0:first.getTop();cached();list.setSelectionFromTop(row,scroll);}}}
 /**
  * setIntent() makes later getIntent() calls, such as the "clip" check in returnFromPlayer(), see
  * the newest extras.
  */
 @Override public void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent.getBooleanExtra("downloads",false))home("Моё");}
 /**
  * Bytes to mebibytes with one decimal, e.g. 1572864 / 1048576 = "1.5".
  */
 public String mb(long bytes){return String.format(java.util.Locale.US,"%.1f",bytes/1048576.0);}
 /**
  * TLS handshake or protocol errors become a hint to try another network, a null message becomes
  * "check connection", and any other message is shown as it is.
  */
 public String safe(Exception error){String value=error.getMessage();return value!=null&&(value.contains("handshake_failure")||value.contains("protocol_version"))?"Сервер отклонил защищённое соединение. Попробуй другую сеть":value==null?"Проверь соединение":value;}
 /**
  * Posted to the UI thread and dropped if the job changed or the activity was destroyed before it
  * runs.
  */
 public void status(final int id,final String value){runOnUiThread(new Runnable(){public void run(){if(id==job&&!destroyed){message.setVisibility(View.VISIBLE);message.setText(value);}}});}

 /**
  * Builds home row first from clips first*4 to first*4+3, clipped to the list size; row 0 has no
  * title, row 1 "Смотрите также", later rows "Ещё видео". Card width is 72% of screen width minus
  * 24 dp with a 16:9 thumbnail, e.g. 1080 px at density 3: (1080 − 72) × 0.72 = 725 px wide, 725 ×
  * 9 / 16 = 407 px tall. Tap plays, long press opens the menu, and the author line opens the
  * channel.
  */
 public View shelf(final int first){LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(0,0,0,dp(24));if(first>0){TextView title=text(first==1?"Смотрите также":"Ещё видео",20,Color.WHITE);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);title.setPadding(dp(2),dp(4),0,dp(14));panel.addView(title);}HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(this);int width=(int)((getResources().getDisplayMetrics().widthPixels-dp(24))*.72f);for(int index=first*4;index<Math.min(shown.size(),first*4+4);index++){final Clip clip=shown.get(index);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);android.widget.FrameLayout media=Ui.round(this,PANEL,8);ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);media.addView(image,new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));TextView time=text(clip.duration(),10,Color.WHITE);time.setPadding(dp(3),dp(1),dp(3),dp(1));time.setBackgroundColor(0xbb000000);android.widget.FrameLayout.LayoutParams t=new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.RIGHT|Gravity.BOTTOM);t.setMargins(0,0,dp(5),dp(5));media.addView(time,t);card.addView(media,new LinearLayout.LayoutParams(width,width*9/16));TextView name=text(clip.title,14,Color.WHITE);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(0,dp(7),0,dp(3));card.addView(name);TextView author=text(clip.author,12,MUTED);author.setSingleLine(true);card.addView(author);String meta=clip.meta();if(meta.length()>0){TextView views=text(meta,11,MUTED);views.setSingleLine(true);card.addView(views);}LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,0,dp(12),0);row.addView(card,p);card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){open(clip);}});card.setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){menu(clip);return true;}});author.setOnClickListener(new View.OnClickListener(){public void onClick(View v){social(clip,false);}});thumbnail(clip,image);}scroller.addView(row);panel.addView(scroller);return panel;}
 /**
  * Covers may be null if startup failed, in which case thumbnails stay empty.
  */
 public void thumbnail(Clip clip,ImageView image){if(covers!=null)covers.bind(clip,image);}
 /**
  * Item 1's text comes from downloadLabel(), so it reads download, stop or downloaded. Deleting is
  * refused while a download runs, and busy is checked again on confirm because a download may have
  * started while the dialog was open. Deletion drops the queue entry, the stored folder and the
  * saved position, then redraws the saved list if it is on screen.
  */
 public void menu(final Clip clip){new AlertDialog.Builder(this).setTitle(clip.title).setItems(new String[]{"Смотреть",downloadLabel(clip),"Профиль автора","Комментарии","Поделиться ссылкой","Удалить кэш видео"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0)open(clip);else if(which==1)downloadAction(clip);else if(which==2)social(clip,false);else if(which==3)social(clip,true);else if(which==4){Intent share=new Intent(Intent.ACTION_SEND);share.setType("text/plain");share.putExtra(Intent.EXTRA_TEXT,"https://rutube.ru/video/"+clip.id+"/");startActivity(Intent.createChooser(share,"Поделиться"));}else{if(DownloadService.busy(MainActivity.this,clip.id)){Toast.makeText(MainActivity.this,"Сначала останови загрузку",Toast.LENGTH_SHORT).show();return;}new AlertDialog.Builder(MainActivity.this).setMessage("Удалить сохранённое видео?").setNegativeButton("Отмена",null).setPositiveButton("Удалить",new DialogInterface.OnClickListener(){public void onClick(DialogInterface ignored,int choice){try{if(DownloadService.busy(MainActivity.this,clip.id))throw new java.io.IOException("Сначала останови загрузку");DownloadService.forget(MainActivity.this,clip.id);Store.delete(store.dir(clip.id));getPreferences(MODE_PRIVATE).edit().remove("pos_"+clip.id).commit();if(section.equals("Моё"))cached();}catch(Exception error){Toast.makeText(MainActivity.this,safe(error),Toast.LENGTH_SHORT).show();}}}).show();}}}).show();}
 /**
  * cancel() raises job before frame(), and id is read afterwards, so callbacks of this player page
  * hold the new value and any later page change invalidates them. The header is rebuilt as back,
  * logo and menu.
  */
 public void open(final Clip clip){cancel();frame();final int id=job;header.removeAllViews();header.addView(icon("back",new Runnable(){public void run(){returnFromPlayer();}}));header.addView(new Ui.Logo(this),new LinearLayout.LayoutParams(0,dp(48),1));header.addView(icon("more",new Runnable(){public void run(){menu(clip);}}));
  // The player area is 16:9 of the screen width, with a cover image stacked over the VideoView
  // until onPrepared hides it. message is recreated here as the player's status line, starting
  // with "checking cache".
  player=new VideoView(this);playing=clip;FrameLayout preview=new FrameLayout(this);preview.addView(player,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));playerCover=new ImageView(this);playerCover.setScaleType(ImageView.ScaleType.CENTER_CROP);preview.addView(playerCover,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));thumbnail(clip,playerCover);body.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getResources().getDisplayMetrics().widthPixels*9/16));ScrollView pageScroll=new ScrollView(this);LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);pageScroll.addView(page);body.addView(pageScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));TextView title=text(clip.title,20,Color.WHITE);title.setPadding(dp(16),dp(18),dp(16),dp(8));page.addView(title);LinearLayout author=new LinearLayout(this);author.setGravity(Gravity.CENTER_VERTICAL);author.setPadding(dp(16),dp(8),dp(12),dp(12));Ui.Avatar avatar=new Ui.Avatar(this);author.addView(avatar,new LinearLayout.LayoutParams(dp(40),dp(40)));loadAvatar(clip.avatar,avatar);LinearLayout authorText=new LinearLayout(this);authorText.setOrientation(LinearLayout.VERTICAL);authorText.setPadding(dp(10),0,0,0);TextView name=text(clip.author,14,Color.WHITE);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);authorText.addView(name);if(clip.subscribers>=0)authorText.addView(text(clip.subscribers+" подписчиков",12,MUTED));author.addView(authorText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));author.addView(new Ui.Icon(this,"chevron",MUTED),new LinearLayout.LayoutParams(dp(20),dp(20)));author.setOnClickListener(new View.OnClickListener(){public void onClick(View view){social(clip,false);}});page.addView(author);message=text("Проверяем кэш…",12,MUTED);message.setPadding(dp(16),dp(4),dp(16),dp(8));page.addView(message);
   // The two buttons sit side by side, each taking half the width, unless the font scale exceeds
   // 1.15, when they stack at full width with an 8 dp gap below the first. downloadButton is kept
   // in a field so refreshDownloads() can update its label.
   LinearLayout actions=new LinearLayout(this);actions.setPadding(dp(12),0,dp(12),dp(8));TextView share=button("Поделиться",new Runnable(){public void run(){Intent intent=new Intent(Intent.ACTION_SEND);intent.setType("text/plain");intent.putExtra(Intent.EXTRA_TEXT,"https://rutube.ru/video/"+clip.id+"/");startActivity(Intent.createChooser(intent,"Поделиться"));}});share.setTextSize(13);share.setBackgroundDrawable(bg(PANEL,24));downloadButton=button(downloadLabel(clip),new Runnable(){public void run(){downloadAction(clip);}});downloadButton.setTextSize(13);downloadButton.setBackgroundDrawable(bg(0xff00a7e6,24));boolean stackButtons=getResources().getConfiguration().fontScale>1.15f;actions.setOrientation(stackButtons?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);LinearLayout.LayoutParams one=new LinearLayout.LayoutParams(stackButtons?ViewGroup.LayoutParams.MATCH_PARENT:0,ViewGroup.LayoutParams.WRAP_CONTENT,stackButtons?0:1);one.setMargins(0,0,stackButtons?0:dp(8),stackButtons?dp(8):0);actions.addView(downloadButton,one);LinearLayout.LayoutParams two=new LinearLayout.LayoutParams(stackButtons?ViewGroup.LayoutParams.MATCH_PARENT:0,ViewGroup.LayoutParams.WRAP_CONTENT,stackButtons?0:1);actions.addView(share,two);page.addView(actions);TextView comments=button("Комментарии  ›",new Runnable(){public void run(){social(clip,true);}});comments.setGravity(Gravity.CENTER_VERTICAL);comments.setBackgroundDrawable(bg(PANEL,10));LinearLayout.LayoutParams commentsParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);commentsParams.setMargins(dp(12),dp(4),dp(12),dp(16));page.addView(comments,commentsParams);
  // A ready file plays at once. A live clip gets a notice and a button to the channel, and no
  // download. Otherwise the clip is queued and waitingDownload lets the refresh loop start
  // playback once Store reports it ready. Any failure clears the wait and shows the error.
  try{if(store.ready(clip.id)){start(id,clip,player,store.video(clip.id));return;}if(clip.live){message.setText("Это прямой эфир. В этой версии Rube доступны записи видео. Открой профиль канала, чтобы выбрать запись.");body.addView(button("Видео этого канала",new Runnable(){public void run(){social(clip,false);}}));return;}waitingDownload=true;message.setText("Загрузка в фоне · можно выйти из плеера");DownloadService.send(this,"enqueue",clip);}catch(Exception error){waitingDownload=false;message.setText(safe(error));}}
 /**
  * Posted to the UI thread and skipped if the page changed. Video is played through the app's
  * content URI for the clip id, and file is only used for its size in the status line. A saved
  * position is restored only if it is more than 2 s before the end, e.g. 58500 ms in a 60000 ms
  * clip is not restored, since 58500 ≥ 58000. Returning true from onError marks the error handled,
  * so VideoView shows only the status text.
  */
 public void start(final int id,final Clip clip,final VideoView player,final File file){runOnUiThread(new Runnable(){public void run(){if(id!=job)return;MediaController controls=new MediaController(MainActivity.this);controls.setAnchorView(player);player.setMediaController(controls);player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){public void onPrepared(MediaPlayer ready){if(id!=job||destroyed)return;int saved=getPreferences(MODE_PRIVATE).getInt("pos_"+clip.id,0);if(saved>0&&saved<ready.getDuration()-2000)player.seekTo(saved);player.start();if(playerCover!=null)playerCover.setVisibility(View.GONE);message.setText("Видео в кэше · "+mb(file.length())+" МБ");}});player.setOnErrorListener(new MediaPlayer.OnErrorListener(){public boolean onError(MediaPlayer ignored,int what,int extra){if(id==job&&!destroyed)message.setText("Телефон не поддерживает этот формат видео");return true;}});player.setVideoURI(Uri.parse("content://com.telredex.rutube.media/video/"+clip.id));}});}
 /**
  * The refresh loop stops while paused, and whether the video was playing is remembered so
  * onResume() only restarts playback that was running.
  */
 @Override public void onPause(){downloadHandler.removeCallbacks(downloadRefresh);savePosition();resumePlayback=player!=null&&player.isPlaying();if(player!=null)player.pause();super.onPause();}
 /**
  * In the player, back returns to the list (or finishes if opened from a "clip" intent) instead of
  * leaving the activity.
  */
 @Override public void onBackPressed(){if(player!=null){returnFromPlayer();return;}cancel();super.onBackPressed();}
 /**
  * destroyed is set first so callbacks that are already posted see it and do nothing; the avatar
  * pool is interrupted and covers closed after cancel().
  */
 @Override public void onDestroy(){destroyed=true;downloadHandler.removeCallbacks(downloadRefresh);cancel();images.shutdownNow();if(covers!=null)covers.close();super.onDestroy();}
 /**
  * open() leaves section unchanged, so home(section) rebuilds the list the player was opened from.
  */
 public void returnFromPlayer(){if(getIntent().hasExtra("clip")){cancel();finish();}else home(section);}
 /**
  * Removing before posting ensures only one refresh loop runs even if onResume() comes twice
  * without onPause().
  */
 @Override public void onResume(){super.onResume();downloadHandler.removeCallbacks(downloadRefresh);downloadHandler.post(downloadRefresh);if(resumePlayback&&player!=null)player.start();resumePlayback=false;}

 /**
  * The clip travels as a JSON string extra; the flag chooses whether the comments or the channel
  * page opens.
  */
 public void social(Clip clip,boolean openComments){try{Intent intent=new Intent(this,SocialActivity.class);intent.putExtra("clip",clip.json().toString());intent.putExtra("comments",openComments);startActivity(intent);}catch(Exception error){Toast.makeText(this,safe(error),Toast.LENGTH_SHORT).show();}}
 /**
  * Avatar loads share this activity's Net and the two-thread images pool.
  */
 public void loadAvatar(String url,ImageView image){SocialActivity.image(this,net,images,url,image);}

 /**
  * On home each row is a shelf of four clips, so 9 clips give (9 + 3) / 4 = 3 rows of 4, 4 and 1;
  * other sections use one row per clip. getItem indexes shown directly, which on home is a row
  * index, not a clip index.
  */
 public class Cards extends BaseAdapter{public int getCount(){if(section.equals("Главная"))return (shown.size()+3)/4;return shown.size();}public Object getItem(int i){return shown.get(i);}public long getItemId(int i){return i;}
  /**
   * Views are built fresh on every call and the recycled view is ignored. A list card shows a 16:9
   * thumbnail spanning the padded width, the avatar, title and author. The queue status appears
   * only for an unsaved clip whose queue item is not "done". "Сохранено" is appended to the stats
   * when the file is ready. Avatar and author both open the channel, and the more icon opens the
   * clip menu.
   */
  public View getView(int i,View old,ViewGroup parent){if(section.equals("Главная"))return shelf(i);final Clip clip=shown.get(i);LinearLayout holder=new LinearLayout(MainActivity.this);holder.setOrientation(LinearLayout.VERTICAL);holder.setPadding(0,0,0,dp(24));android.widget.FrameLayout visual=Ui.round(MainActivity.this,PANEL,8);visual.setBackgroundColor(PANEL);ImageView image=new ImageView(MainActivity.this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);visual.addView(image,new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));int width=getResources().getDisplayMetrics().widthPixels;holder.addView(visual,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(width-dp(24))*9/16));TextView time=text(clip.duration(),12,Color.WHITE);time.setPadding(dp(5),dp(2),dp(5),dp(2));time.setBackgroundColor(0xbb000000);android.widget.FrameLayout.LayoutParams p=new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.RIGHT|Gravity.BOTTOM);p.setMargins(0,0,dp(8),dp(8));visual.addView(time,p);LinearLayout meta=new LinearLayout(MainActivity.this);meta.setPadding(dp(2),dp(10),0,0);Ui.Avatar avatar=new Ui.Avatar(MainActivity.this);avatar.setBackgroundDrawable(bg(0xff3a3c46,30));avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);meta.addView(avatar,new LinearLayout.LayoutParams(dp(32),dp(32)));loadAvatar(clip.avatar,avatar);avatar.setOnClickListener(new View.OnClickListener(){public void onClick(View view){social(clip,false);}});LinearLayout labels=new LinearLayout(MainActivity.this);labels.setOrientation(LinearLayout.VERTICAL);labels.setPadding(dp(10),0,0,0);TextView name=text(clip.title,14,Color.WHITE);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);labels.addView(name);boolean saved=false;try{saved=store.ready(clip.id);}catch(Exception ignored){}TextView authorLabel=text(clip.author,12,MUTED);labels.addView(authorLabel);DownloadQueue.Item active=DownloadService.item(MainActivity.this,clip.id);if(!saved&&active!=null&&!"done".equals(active.state)){TextView status=text(active.status,12,0xff00a7e6);status.setMaxLines(3);labels.addView(status);}String stats=clip.meta();if(saved)stats=stats+(stats.length()>0?" · ":"")+"Сохранено";if(stats.length()>0)labels.addView(text(stats,11,MUTED));authorLabel.setOnClickListener(new View.OnClickListener(){public void onClick(View view){social(clip,false);}});meta.addView(labels,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));meta.addView(icon("more",new Runnable(){public void run(){menu(clip);}}));holder.addView(meta);thumbnail(clip,image);return holder;}}
}
