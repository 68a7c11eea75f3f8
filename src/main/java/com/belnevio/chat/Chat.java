/*
 * Runs a chat panel inside MainActivity. It inflates the chat view into the activity's layout,
 * opens a Socket.IO connection and logs in with the params JSON. It then loads history pages and
 * sends and receives text (T), picture (P), audio (A) and amount-bearing (M) messages, all shown
 * by the inner Adapter from the single list _list. Each send appends an Item at once with
 * isLoading set, and the server ack clears the flag. The order is constructor, then startSocket,
 * then the connect event emitting the login, whose ack stores sessionId and runs initButtonEvent
 * and getList(0). destory undoes the setup and detaches from the activity.
 */
package com.belnevio.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevio.MainActivity;
import com.belnevio.MessageBox;
import com.belnevio.PhotoActivity;
import com.belnevio.client.R;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bigkoo.svprogresshud.view.SVCircleProgressBar;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
    /**
     * The four row kinds. getList maps the wire codes T, A, P and M onto them, and the socket
     * listeners do the same by event name.
     */
    private static enum ChatItemType {
        TextChatItem,PictureChatItem,AudioChatItem,OtherChatItem
    }

    /**
     * Pixel dimensions of a bubble. The float arguments are truncated toward zero, so 120.7
     * becomes 120.
     */
    public class Size {
        public int width;
        public int height;

        public Size(float width,float height) {
            this.width = (int)width;
            this.height = (int)height;
        }
    }

    /**
     * One chat row. uuid is the key used to drop duplicates. ctx holds the main content: the text,
     * the image URL or the id of an M message. attr holds the secondary value: a picture's
     * thumbnail URL, or an M message's amount with an optional ",1" suffix. data is a local file
     * path, used only while an own picture uploads. timestamp is in seconds. mediaLength is the
     * audio length in whole seconds.
     */
    public class Item {
        public String uuid;
        public Size itemSize;
        public ChatItemType type;
        public String ctx;
        public String data;
        public long timestamp;
        public boolean isMe;
        public boolean isLoading;
        public boolean isPlaying;
        public boolean contentReady;
        public int mediaLength;
        public String userId;
        public boolean readed;
        public String attr;
        public boolean isTech;
    }

    /**
     * Recording cap in seconds. It is also the divisor that scales an audio bubble's width by its
     * length.
     */
    private static float MAX_SPEAK_TIME = 40.0f;

    private Socket _socket;
    private boolean _login = false;
    private boolean isBrowser = false;
    /**
     * Cleared by checkFirst after it runs once, and by getList when any history arrives. This
     * limits the window.answer call to a chat with no earlier messages.
     */
    private boolean isFirst = true;

    private ImageLoader _imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    String _userAvata = null;
    String _techAvata = null;
    public int sessionId;

    /**
     * Rows in display order. Live and sent messages are appended, and history entries are inserted
     * at index 0. _start counts the history entries accepted so far and is the offset for the next
     * page.
     */
    private ArrayList<Item> _list = new ArrayList<Item>();
    private int _start = 0;
    private Timer _speakTimer;
    private boolean _speaking;
    private double _recordTime;
    private MediaPlayer _mediaPlayer = null;
    /**
     * Directory, ending in a slash, where audio data is cached as files named by message uuid.
     */
    private String _logPath;

    private JSONObject _params;
    private MainActivity _activity;
    LayoutInflater _inflater;
    private ViewGroup _view;
    private int _width;
    private int _height;
    private float _density;
    private ViewGroup _viewLayout;
    private ListView _listView;
    private boolean _show;
    private PtrFrameLayout _loader;
    private View _btnKeyboard;
    private View _btnSpeaker;
    private View _btnPicture;
    private View _btnSend;
    private View _btnSpeak;
    private View _speakView;
    private SVCircleProgressBar _speakTimerView;
    private View _speakAnimationView;
    private FrameLayout.LayoutParams _speakAnimLp;
    private EditText _input;
    private boolean _isTech;
    private Adapter _adapter;
    private String _soundTmpFile;
    private MediaRecorder recorder;

    public Chat(final MainActivity activity,JSONObject params) {
        // mkdirs creates any missing parents; an existing directory leaves it with nothing to do.
        String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String pkg = activity.getPackageName();
        File dirFile = new File(sdCardRoot + "/5kbm/" + pkg + "/");
        dirFile.mkdirs();
        _logPath = dirFile.getAbsolutePath() + "/";

        _params = params;
        _activity = activity;
        _inflater = _activity.getLayoutInflater();
        _view = (ViewGroup)_inflater.inflate(R.layout.chat_view, null);

        View v = activity.findViewById(R.id.main_view);

        // Tracks the soft keyboard by measuring how much of the root view lies below the visible
        // window frame, then sets that as the chat view's bottom margin so the input bar stays
        // above the keyboard.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int last = -99999;
            private int bottomInset = 0;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                v.getWindowVisibleDisplayFrame(r);

                // Pixels of the root view hidden below the visible frame, taken up by the keyboard
                // or a system bar.
                int height = v.getRootView().getHeight() - r.bottom;

                // A gap under 50dp is taken as a system bar: it is remembered and later
                // subtracted. Example at density 3: a 144px gap is 48dp, so bottomInset becomes
                // 144 and the margin 0. When the keyboard opens with a 900px gap, the margin
                // becomes 756.
                if((height / _density) < 50) {
                    bottomInset = height;
                    height = 0;
                } else {
                    height = height - bottomInset;
                }

                // Setting the layout params triggers another layout pass and another callback.
                // Comparing with last stops the margin from being reapplied when nothing changed.
                if(last != height) {
                    last = height;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)_view.getLayoutParams();
                    lp.setMargins(0,0,0,height);
                    _view.setLayoutParams(lp);

                    // A one-shot timer delays scroll by 100ms so the list has been resized before
                    // it jumps to the bottom. scroll posts to the UI thread itself, so running it
                    // on the timer thread is allowed.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scroll();
                            timer.cancel();
                        }
                    }, 100);
                }
            }
        });

        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        _width = metric.widthPixels;
        _height = metric.heightPixels;
        _density = metric.density;
        // Host container from the activity layout. The chat view is added at once, which is why
        // _show starts true.
        _viewLayout = (ViewGroup)_activity.findViewById(R.id.add_view);
        _listView = (ListView)_view.findViewById(R.id.chat_list);
        assert _viewLayout != null;
        _viewLayout.addView(_view);
        _show = true;

        _loader = (PtrFrameLayout)_view.findViewById(R.id.store_house_ptr_frame);
        // Pull-to-refresh loads the next older page from offset _start. getList's ack restores the
        // label, hides the spinner and calls refreshComplete.
        _loader.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                _view.findViewById(R.id.chat_loader_label).setVisibility(View.GONE);
                _view.findViewById(R.id.chat_loader_progress).setVisibility(View.VISIBLE);
                getList(_start);
            }
        });

        // Touches on the chat background are consumed and close the keyboard.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            }
        });

        // Returns false, so the list still scrolls and its rows still get taps after the keyboard
        // is closed.
        _listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });

        _btnKeyboard = _view.findViewById(R.id.chat_b_keyboard);
        _btnSpeaker = _view.findViewById(R.id.chat_b_speaker);
        _btnPicture = _view.findViewById(R.id.chat_b_camera);
        _btnSend = _view.findViewById(R.id.chat_b_send);
        _btnSpeak = _view.findViewById(R.id.chat_b_speak);
        _speakView = _view.findViewById(R.id.chat_speak_view);
        _speakTimerView = (SVCircleProgressBar)_view.findViewById(R.id.chat_timer);
        _speakTimerView.setCircleProgressColor(0xff666666);
        _speakTimerView.setCircleColor(0xff00a0f0);
        _speakAnimationView = _view.findViewById(R.id.chat_speak_action);
        _speakAnimLp = (FrameLayout.LayoutParams)_speakAnimationView.getLayoutParams();
        _input = (EditText) _view.findViewById(R.id.chat_input);
        // Shows the send button only while the input holds text, and the picture button only while
        // it is empty.
        _input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(_input.getText().length() < 1) {
                    _btnSend.setVisibility(View.GONE);
                    _btnPicture.setVisibility(View.VISIBLE);
                } else {
                    _btnSend.setVisibility(View.VISIBLE);
                    _btnPicture.setVisibility(View.GONE);
                }
            }
        });

        // A null keyEvent comes from the IME action button, and a hardware Enter arrives as down
        // then up. Acting only on null or ACTION_DOWN makes one press send once.
        _input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendText();
                    handled = true;
                }
                return handled;
            }
        });

        _adapter = new Adapter();
        _listView.setAdapter(_adapter);
        // Internal-storage recording target, reused and overwritten by each recording.
        _soundTmpFile = activity.getFilesDir() + "/speak.amr";

        // Started last, because the socket callbacks use the views and adapter bound above.
        startSocket();
    }

    public boolean isShow() {
        return _show;
    }

    /**
     * Estimates a text bubble's size. breakText reports how many characters fit in maxWidth from
     * index, so the loop counts wrapped lines. The height is the whole text's bounds height times
     * the line count, plus a quarter of a "中" glyph's height for each gap between lines. Example:
     * 3 lines, glyph height 40 and text height 42 give 42*3 + 2*40*0.25 = 146. The width is the
     * single-line bounds width plus 15, capped at maxWidth.
     */
    public Size textSize(String text,TextView textView,int maxWidth) {
        TextPaint paint = textView.getPaint();
        int index = 0;
        int len = text.length();
        int linecount = 0;
        while(index < text.length())
        {
            index += paint.breakText(text, index, len, true, maxWidth, null);
            linecount++;
        }
        Rect bounds = new Rect();
        paint.getTextBounds("中",0,1,bounds);
        double lineSpacing = (linecount-1)*bounds.height()*0.25;
        // bounds is reused here: the glyph height has already been used for lineSpacing, and from
        // here on bounds holds the whole text's extent.
        paint.getTextBounds(text,0,text.length(),bounds);
        int w = bounds.width() + 15;

        if(maxWidth < w) {
            w = maxWidth;
        }

        return new Size(w,(int)Math.floor(bounds.height()*linecount + lineSpacing));
    }

    /**
     * Appends an own M row carrying the id and amount and emits "M" with uuid, id and amount. The
     * ack arrives on the socket thread, so only the adapter refresh is posted to the UI thread.
     */
    public void sendCoupon(String ucid,String amount) {
        final Item item = new Item();
        final String uuid = UUID.randomUUID().toString();
        item.uuid = uuid;
        item.type = ChatItemType.OtherChatItem;
        item.ctx = ucid;
        item.attr = amount;
        // Seconds, matching the server's "t" values; getView multiplies by 1000 to format the
        // time.
        item.timestamp = new Date().getTime()/1000;
        item.isMe = true;
        item.isTech = _isTech;
        item.isLoading = true;
        _list.add(item);
        _adapter.notifyDataSetChanged();
        scroll();
        _socket.emit("M",new Object[]{uuid,ucid,amount},new Ack() {
            @Override
            public void call(Object... objects) {
                item.isLoading = false;
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        checkFirst();
    }

    /**
     * Uploads a local image over HTTP and then announces it on the socket. The MIME type comes
     * from the file extension. The "thumb" parameter asks for a 120-wide thumbnail scaled by
     * aspect ratio, so w=1080 and h=1920 give "120x213".
     */
    public void sendPicture(String path,final float w,final float h) {
        if(path == null) {
            return;
        }

        File file = new File(path);
        if(!file.exists()) {
            MessageBox.instance.showErrorWithStatus("图片不存在!");
            return;
        }

        // The extension is the text after the last dot. A path with no dot is rejected before
        // anything is shown or sent.
        String[] ext = path.split("\\.");
        String mimeType = "";
        if(ext.length < 2) {
            MessageBox.instance.showErrorWithStatus("图片错误!");
            return;
        }

        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext[ext.length-1]);
        MessageBox.instance.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        float tw = 120;
        float th = h/w*120;
        try {
            params.put("photo",file,mimeType,"upload." + ext[ext.length-1]);
            params.put("thumb",((int)tw) + "x" + ((int)th));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MessageBox.instance.dismiss();
            return;
        }
        // The row appears before the upload finishes and shows the local file through item.data.
        // Its size is the thumbnail size converted to pixels by density.
        final Item item = new Item();
        final String uuid = UUID.randomUUID().toString();
        item.uuid = uuid;
        item.contentReady = true;
        tw = tw*_density;
        th = th*_density;
        item.itemSize = new Size(tw, th);
        item.type = ChatItemType.PictureChatItem;
        item.timestamp = new Date().getTime()/1000;
        item.isMe = true;
        item.isTech = _isTech;
        item.isLoading = true;
        _list.add(item);
        item.data = path;
        _adapter.notifyDataSetChanged();
        scroll();
        // Upload timeout of 90 seconds.
        client.setTimeout(90*1000);
        client.post(MainActivity.api("tools/uploadphoto"),params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                // Clearing data makes getView stop decoding the local file and load the remote
                // thumbnail held in attr.
                item.data = null;
                try {
                    String str = new String(responseBody, "UTF-8");
                    JSONObject obj = new JSONObject(str);
                    // A code of 1 means success. The first result gives the image path and the
                    // thumbnail URL. The absolute image URL is built by prefixing a fixed document
                    // host, the same prefix add applies to incoming pictures.
                    if(obj.getInt("code") == 1) {
                        JSONObject r = obj.getJSONArray("result").getJSONObject(0);
                        String img = r.getString("img");
                        String thumb = r.getString("thumb");
                        item.attr = thumb;
                        item.ctx = "http://doc.chat-service.example" + img;

                        _adapter.notifyDataSetChanged();
                        scroll();
                        // The announced content is "path|w,h" with the original dimensions, which
                        // add and the "P" listener parse back to size the bubble on the receiving
                        // side.
                        _socket.emit("P",new Object[]{uuid,img + "|" + (int)w + "," + (int)h,thumb},new Ack() {
                            @Override
                            public void call(Object... objects) {
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        item.isLoading = false;
                                        _adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                        MessageBox.instance.dismiss();
                        checkFirst();
                    } else {
                        MessageBox.instance.dismiss();
                    }
                } catch (Exception e) {
                    MessageBox.instance.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                item.data = null;
                MessageBox.instance.dismiss();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }
        });
    }

    /**
     * Runs only for the side where _isTech is true, which startSocket sets from the package name.
     * It calls the page's window.answer with the session id at most once for this Chat, and only
     * if no history was loaded.
     */
    private void checkFirst() {
        if(_isTech && isFirst) {
            isFirst = false;
            MainActivity.runJavaScript("window.answer(" + sessionId + ")");
        }
    }

    /**
     * Ignores empty input. The field is cleared before the emit, and the message goes out as "T"
     * with uuid and text.
     */
    private void sendText() {
        String text = _input.getText().toString();
        if(text == null || text.length() < 1) {
            return;
        }
        _input.setText("");
        final Item item = new Item();
        final String uuid = UUID.randomUUID().toString();
        item.uuid = uuid;
        item.type = ChatItemType.TextChatItem;
        item.ctx = text;
        item.timestamp = new Date().getTime()/1000;
        item.isMe = true;
        item.isTech = _isTech;
        item.isLoading = true;
        _list.add(item);
        _adapter.notifyDataSetChanged();
        scroll();
        _socket.emit("T",new Object[]{uuid,text},new Ack() {
            @Override
            public void call(Object... objects) {
                item.isLoading = false;
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        checkFirst();
    }

    /**
     * Posts to the UI thread so timers and socket callbacks can call it. Selecting position
     * getCount, one past the last row, moves the list to its end.
     */
    private void scroll() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listView.setSelection(_adapter.getCount());
            }
        });
    }

    /**
     * Builds the socket with a 10-second connect timeout and a 5-second reconnection delay,
     * registers the event listeners and connects. The modal progress stays up until the login ack
     * or an error dismisses it.
     */
    private void startSocket() {
        _isTech = _activity.getPackageName().equals("com.belnevio.wv");
        MessageBox.instance.showWithStatus("请稍候", SVProgressHUD.SVProgressHUDMaskType.Black);

        try {
            IO.Options opt = new IO.Options();
            opt.timeout = 10*1000;
            opt.reconnectionDelay = 5000;
            _socket = IO.socket("http://api.chat-service.example:8888",opt);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            MessageBox.instance.dismiss();
            error("网络连接失败!");
            return;
        }
        // Fires on the first connect and on every reconnect. The login is re-sent each time, but
        // _login limits button setup and the first history load to one run.
        _socket.on("connect",new Emitter.Listener() {
            @Override
            public void call(Object... objects) {

                String act = "user";
                try {
                    // If either avatar key is missing the exception is caught. _userAvata may
                    // already be set by then, and the avatars are read for rows inflated later.
                    _userAvata = _params.getString("useravata");
                    _techAvata = _params.getString("techavata");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The login event name chooses the role: "tel" when _isTech, "user" otherwise.
                if(_isTech) {
                    act = "tel";
                }

                _socket.emit(act,new JSONObject[] {_params},new Ack() {
                    @Override
                    public void call(Object... arg) {
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Login ack: arg[0] is the session id and arg[1] a flag. A missing
                                // or non-numeric id becomes 0 and is treated as a failed login,
                                // which destroys the chat.
                                if(arg.length < 1) {
                                    error("登录失败");
                                } else {
                                    sessionId = (arg[0] instanceof Number) ? (int)(Number)arg[0] : 0;
                                    if(sessionId == 0) {
                                        error("登录失败");
                                    } else {
                                        int browser = 0;
                                        if(arg[1] instanceof Number) {
                                            browser = (int)(Number)arg[1];
                                        }
                                        // Any flag other than 1, including a non-numeric one,
                                        // means browser mode, where initButtonEvent hides the
                                        // input bar.
                                        isBrowser = browser != 1;
                                        if(sessionId == 0) {
                                            error("登录失败");
                                        } else {
                                            MessageBox.instance.dismiss();
                                            if(!_login) {
                                                initButtonEvent(isBrowser);
                                                getList(0);
                                            }
                                            _login = true;
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });

        // Any socket error ends the chat through error, which calls destory.
        _socket.on("error",new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                error("网络错误");
            }
        });

        // Incoming text. add returns null for a uuid already in _list, such as the server echoing
        // an own message, or for malformed JSON, and then nothing is redrawn.
        _socket.on("T",new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(objects.length < 1) {
                            return;
                        }

                        Item item = add(ChatItemType.TextChatItem,(JSONObject)objects[0],false,false,true);
                        if(item == null) {
                            return;
                        }

                        _adapter.notifyDataSetChanged();
                        scroll();
                    }
                });
            }
        });

        _socket.on("P",new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(objects.length < 1) {
                            return;
                        }

                        Item item = add(ChatItemType.PictureChatItem,(JSONObject)objects[0],false,false,true);
                        if(item == null) {
                            return;
                        }
                        float w = 120;
                        float h = 76;
                        // ctx is the prefixed URL followed by "|w,h". It is split into the URL and
                        // the dimensions, and the URL alone is kept. 120 by 76 is used when the
                        // dimensions are missing.
                        String tmp[] = item.ctx.split("\\|");

                        if(tmp.length == 2) {
                            String url = tmp[0];
                            tmp = tmp[1].split(",");
                            if(tmp.length == 2) {
                                w = Float.valueOf(tmp[0]);
                                h = Float.valueOf(tmp[1]);
                            }
                            item.ctx = url;
                        }

                        // Images wider than 120 are scaled to width 120 with their aspect kept;
                        // narrower ones keep their own size. Example: 300x200 gives 120x80, then
                        // both are multiplied by density.
                        float tw = 120;
                        float th;
                        if(w > 120) {
                            th = h/w*120;
                        } else {
                            th = h;
                            tw = w;
                        }
                        tw = tw*_density;
                        th = th*_density;
                        item.itemSize = new Size(tw,th);

                        _adapter.notifyDataSetChanged();
                        scroll();
                    }
                });
            }
        });

        // Incoming audio. add derives the bubble width from the length in "a". The sound itself is
        // fetched on tap through "C".
        _socket.on("A",new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(objects.length < 1) {
                            return;
                        }

                        Item item = add(ChatItemType.AudioChatItem,(JSONObject)objects[0],false,false,true);

                        if(item == null) {
                            return;
                        }

                        _adapter.notifyDataSetChanged();
                        scroll();
                    }
                });
            }
        });

        // Incoming M message. Its claimed state is only known from a later ",1" suffix on attr.
        _socket.on("M",new Emitter.Listener() {
            @Override
            public void call(final Object... objects) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(objects.length < 1) {
                            return;
                        }

                        Item item = add(ChatItemType.OtherChatItem,(JSONObject)objects[0],false,false,true);
                        if(item == null) {
                            return;
                        }

                        _adapter.notifyDataSetChanged();
                        scroll();
                    }
                });
            }
        });

        _socket.connect();
    }

    /**
     * Builds an Item from wire keys: "i" is the uuid, "t" the timestamp, "c" the content and "a"
     * the attribute. It returns null when the uuid is already in _list, found by a linear scan, or
     * when "i" or "t" is missing. "c" and "a" are optional.
     */
    private Item add(ChatItemType type, JSONObject msg, boolean isMe, boolean isLoading,boolean toList) {
        try {
            String uuid = msg.getString("i");
            int listLen = _list.size();
            for (int i = 0; i < listLen; i++) {
                if(uuid.equals(_list.get(i).uuid)) {
                    return null;
                }
            }

            Item item = new Item();
            item.uuid = uuid;
            item.timestamp = msg.getLong("t");
            item.type = type;
            try {
                item.ctx = msg.getString("c");
            } catch (Exception e) {}

            try {
                item.attr = msg.getString("a");
            } catch (Exception e) {}

            if(type == ChatItemType.AudioChatItem) {
                // For audio, "a" is read again as the integer length. The width is 132*len/40+60
                // dp, so 20 seconds gives 66+60 = 126dp, at a fixed 40dp height.
                item.mediaLength = msg.getInt("a");
                float w = 132*item.mediaLength/MAX_SPEAK_TIME + 60;
                item.itemSize = new Size(w*_density,40*_density);
            } else if(type == ChatItemType.PictureChatItem) {
                try {
                    // Picture content is prefixed with the document host, and the "|w,h" suffix
                    // stays on ctx here. itemTap strips it when it builds the photo list.
                    item.ctx = "http://doc.chat-service.example" + msg.getString("c");
                } catch (Exception e) {
                    item.ctx = "";
                }
                float w = 120;
                float h = 76;
                String tmp[] = item.ctx.split("\\|");

                if(tmp.length == 2) {
                    tmp = tmp[1].split(",");
                    if(tmp.length == 2) {
                        w = Float.valueOf(tmp[0]);
                        h = Float.valueOf(tmp[1]);
                    }
                }

                float tw = 120;
                float th;
                if(w > 120) {
                    th = h/w*120;
                } else {
                    th = h;
                    tw = w;
                }
                tw = tw*_density;
                th = th*_density;
                item.itemSize = new Size(tw,th);
            }

            item.isMe = isMe;
            item.isLoading = isLoading;

            // With toList false, getList can insert the item at the head rather than append it.
            if(toList) {
                _list.add(item);
            }

            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests a history page starting at offset start. org.json parses the unquoted key
     * leniently, so the request is {"s": start}. The ack runs on the socket thread and its work is
     * posted to the UI thread.
     */
    private void getList(final int start) {
        JSONObject info = null;
        try {
            info = new JSONObject("{s: "+start+"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _socket.emit("LST",new JSONObject[]{info},new Ack() {
            @Override
            public void call(final Object... args) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restored before any early return, so a pull-to-refresh always ends even
                        // for an empty or failed reply.
                        _view.findViewById(R.id.chat_loader_label).setVisibility(View.VISIBLE);
                        _view.findViewById(R.id.chat_loader_progress).setVisibility(View.GONE);
                        _loader.refreshComplete();

                        if(args.length < 1) {
                            return;
                        }

                        JSONObject object = (JSONObject)args[0];
                        try {
                            JSONArray list = object.getJSONArray("l");
                            int len = list.length();
                            if(list == null || len < 1) {
                                return;
                            }

                            // A non-empty history suppresses the one-time window.answer call in
                            // checkFirst.
                            isFirst = false;

                            int count = 0;
                            // Each accepted entry goes to index 0, so the page is prepended in
                            // reverse of the order the server sent. Entries with an unknown type
                            // code are skipped.
                            for (int i = 0; i < len;i++) {
                                JSONObject msg = (JSONObject)list.get(i);
                                ChatItemType type = ChatItemType.TextChatItem;

                                String typeCode = msg.getString("m");
                                if(typeCode.equals("T")) {
                                    type = ChatItemType.TextChatItem;
                                } else if(typeCode.equals("A")) {
                                    type = ChatItemType.AudioChatItem;
                                } else if(typeCode.equals("P")) {
                                    type = ChatItemType.PictureChatItem;
                                } else if(typeCode.equals("M")) {
                                    type = ChatItemType.OtherChatItem;
                                } else {
                                    continue;
                                }

                                boolean isMe;
                                // "v" greater than 0 marks a message from the _isTech side. The
                                // row is mine when that side matches this client: on the _isTech
                                // side v=1 gives isMe true, on the other side v=0 does.
                                if(msg.getInt("v") > 0) {
                                    isMe = _isTech;
                                } else {
                                    if(!_isTech) {
                                        isMe = true;
                                    } else {
                                        isMe = false;
                                    }
                                }

                                Item item = add(type,msg,isMe,false,false);
                                if(item == null) continue;

                                if(msg.getInt("v") > 0) {
                                    item.isTech = true;
                                } else {
                                    item.isTech = false;
                                }

                                // For M rows, GETC asks the server whether the message has been
                                // claimed. A reply of "1" appends ",1" to attr, which getView and
                                // itemTap read as claimed.
                                if(item.type == ChatItemType.OtherChatItem) {
                                    _socket.emit("GETC",new String[]{item.uuid},new Ack() {
                                        @Override
                                        public void call(final Object... objects) {
                                            if(objects.length < 1) {
                                                return;
                                            }
                                            _activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String s = (String)objects[0];
                                                    if(s != null && s.equals("1")) {
                                                        item.attr += ",1";
                                                        _adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }

                                _list.add(0,item);

                                count++;
                                // Counts only entries actually added, so skipped duplicates do not
                                // shift the next page's offset.
                                _start++;
                            }

                            if(count == 0) {
                                return;
                            }

                            _adapter.notifyDataSetChanged();

                            // The first page jumps to the bottom. Older pages select position
                            // count, the first row that existed before the prepend, so the view
                            // stays where the user was reading.
                            if(start == 0) {
                                scroll();
                            } else {
                                _listView.setSelection(count);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds the header and input bar once, after the first successful login. The right buttons
     * hide the chat and hand control to the page's window.chatFunction with the session id: the
     * first works unless this is the _isTech side in browser mode, the second only on the other
     * side. Browser mode hides the input bar and binds none of its buttons.
     */
    private void initButtonEvent(final boolean isBrowser) {
        _speaking = false;
        _view.findViewById(R.id.chat_b_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                destory();
            }
        });
        _view.findViewById(R.id.chat_b_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!_isTech || !isBrowser) {
                    show(false);
                    MainActivity.runJavaScript("window.chatFunction(0, "+sessionId+");");
                }
            }
        });
        _view.findViewById(R.id.chat_b_right2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!_isTech) {
                    show(false);
                    MainActivity.runJavaScript("window.chatFunction(1, "+sessionId+");");
                }
            }
        });

        if(isBrowser) {
            _view.findViewById(R.id.chat_bar).setVisibility(View.GONE);
        } else {
            // Switches to typing mode by showing the input and the speaker toggle.
            _btnKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _btnKeyboard.setVisibility(View.GONE);
                    _input.setVisibility(View.VISIBLE);
                    _btnSpeaker.setVisibility(View.VISIBLE);
                    _btnSpeak.setVisibility(View.VISIBLE);
                    _input.requestFocus();

                    InputMethodManager imm = (InputMethodManager) _activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                }
            });

            // Switches to voice mode by hiding the input, showing the keyboard toggle and closing
            // the soft keyboard.
            _btnSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _btnSpeaker.setVisibility(View.GONE);
                    _btnKeyboard.setVisibility(View.VISIBLE);
                    _input.setVisibility(View.GONE);
                    _btnSpeak.setVisibility(View.VISIBLE);

                    InputMethodManager imm = (InputMethodManager) _activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
                }
            });

            // Hold-to-talk: press starts recording, release sends it, and dragging up cancels.
            // Returning true keeps the MOVE and UP events coming to this button.
            _btnSpeak.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch(motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            speak();
                            break;


                        case MotionEvent.ACTION_MOVE:
                            // getY is relative to the button, so a value below -10 means the
                            // finger is more than 10px above its top edge.
                            if(motionEvent.getY() > -10) {
                                break;
                            }
                            // dragged up out of the button: cancel the recording
                        case (MotionEvent.ACTION_CANCEL):
                            cancelSpeak();
                            MessageBox.instance.showInfoWithStatus("发送已取消");
                            break;

                        case (MotionEvent.ACTION_UP):
                        case (MotionEvent.ACTION_HOVER_EXIT):
                            stopSpeak();
                            break;
                    }
                    return true;
                }
            });

            // Opens the image picker for a single image with a camera option. The result returns
            // through the activity's onActivityResult under request code 9981.
            _btnPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(_activity,ImagesSelectorActivity.class);
                    // max number of images to be selected
                    intent.putExtra("selector_max_image_number", 1);
                    // show camera or not
                    intent.putExtra("selector_show_camera", true);
                    _activity.startActivityForResult(intent, 9981);
                }
            });

            _btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendText();
                }
            });

        }
    }

    /**
     * Deletes the previous temp file first, so the existence check in stopSpeak reflects only this
     * recording. Any leftover recorder is stopped and released before a new AMR-NB recorder writes
     * to the temp file. A prepare failure or a recorder error cancels the take.
     */
    private void startRecorder() {
        File file = new File(_soundTmpFile);
        if(file.exists()) {
            file.delete();
        }
        
        if(recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(_soundTmpFile);
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int i, int i2) {
                MessageBox.instance.showErrorWithStatus("录音失败,已取消!");
                cancelSpeak();
            }
        });

        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            cancelSpeak();
            return;
        }
        recorder.start();
    }

    /**
     * Converts the recorder's peak amplitude to a level: amplitude/600 as a ratio, 20*log10 of it,
     * capped at 32. Example: 6000 gives ratio 10, which is 20.
     */
    private void updateMicStatus() {
        double db = 0;// 分贝
        if (recorder != null) {
            int ratio = recorder.getMaxAmplitude() / 600;
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            if(db > 32) {
                db = 32;
            }
        }
        _speakAnimLp.height = (int)(db/32);
        _speakAnimationView.setLayoutParams(_speakAnimLp);
    }

    /**
     * Runs only when no recording is active. A 200ms timer adds 0.2s per tick and drives the
     * progress ring, and on reaching MAX_SPEAK_TIME it posts stopSpeak to the UI thread so the
     * message is sent automatically.
     */
    private void speak() {
        if(!_speaking) {
            _btnSpeak.setBackgroundResource(R.drawable.chat_speak_light);
            _speakView.setVisibility(View.VISIBLE);
            _speakTimerView.setMax((int)MAX_SPEAK_TIME);
            _speakTimerView.setProgress(0);
            _recordTime = 0;
            _speakTimer = new Timer();
            _speakTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _recordTime += 0.2;
                    _speakTimerView.setProgress((int)_recordTime);
                    if(_recordTime >= MAX_SPEAK_TIME) {
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopSpeak();
                            }
                        });
                    }
                }
            },200,200);
            _speaking = true;

            startRecorder();
        }
    }

    /**
     * cancelSpeak runs first so the recorder is stopped and the file finished before it is read. A
     * take under 0.5 seconds is dropped. Otherwise the bytes are copied into the cache under a new
     * uuid, so getCache finds them and plays them back without a download, and then emitted as "A"
     * with uuid, rounded seconds and the raw bytes.
     */
    private void stopSpeak() {
        if(_speaking) {
            cancelSpeak();
            if(_recordTime < 0.5) {
                MessageBox.instance.showInfoWithStatus("时间太短,已取消!");
            } else {
                final String uuid = UUID.randomUUID().toString();
                File file = new File(_soundTmpFile);
                if(!file.exists()) {
                    MessageBox.instance.showErrorWithStatus("录音错误,已取消!");
                } else {
                    byte[] bytes = new byte[(int) file.length()];
                    try {
                        FileInputStream is = new FileInputStream(file);
                        is.read(bytes);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MessageBox.instance.showErrorWithStatus("录音错误,已取消!");
                        return;
                    }

                    try {
                        FileOutputStream fs = new FileOutputStream(_logPath + uuid);
                        fs.write(bytes);
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    final Item item = new Item();
                    item.uuid = uuid;
                    item.contentReady = true;
                    item.type = ChatItemType.AudioChatItem;
                    item.timestamp = new Date().getTime() / 1000;
                    item.isMe = true;
                    item.isTech = _isTech;
                    item.isLoading = true;
                    // Rounded to whole seconds: 7.6 becomes 8, giving a width of 132*8/40+60 =
                    // 86.4dp.
                    item.mediaLength = (int) Math.round(_recordTime);
                    float w = 132 * item.mediaLength / MAX_SPEAK_TIME + 60;
                    item.itemSize = new Size(w * _density, 40 * _density);
                    _list.add(item);
                    _adapter.notifyDataSetChanged();
                    scroll();



                    Log.i("times", item.uuid);
                    _socket.emit("A", new Object[]{uuid, item.mediaLength, bytes}, new Ack() {
                        @Override
                        public void call(Object... objects) {
                            item.isLoading = false;

                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });

                    checkFirst();
                }
            }
        }
    }

    /**
     * Always resets the button and hides the recording overlay. Recorder and timer are torn down
     * only while _speaking, so repeated calls do nothing. stop throws if nothing was captured,
     * which is caught so release still runs.
     */
    private void cancelSpeak() {
        _btnSpeak.setBackgroundColor(0xffffffff);
        _speakView.setVisibility(View.GONE);
        if(_speaking) {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                recorder.release();
                recorder = null;
            }
            _speaking = false;
            _speakTimer.cancel();
            _speakTimer = null;
        }
    }

    /**
     * Path of the cached audio for uuid, or null when no such file exists.
     */
    private String getCache(String uuid) {
        String path = _logPath + uuid;
        File file = new File(path);
        if(!file.exists()) {
            return null;
        }
        return path;
    }

    /**
     * Keeps one shared MediaPlayer: any current playback is stopped and released before a new one
     * starts. The completion listener clears the item's playing flag and redraws. Nothing plays
     * when the audio is not cached.
     */
    private void playAudio(final Item item) {
        if(_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
        }

        if(_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                item.isPlaying = false;

                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.setOnCompletionListener(null);
                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        String file = getCache(item.uuid);
        if(file != null) {
            try {
                _mediaPlayer.setDataSource(file);
                _mediaPlayer.prepare();
                _mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                item.isPlaying = false;
                _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Formats a value as a JavaScript argument. Numeric strings pass through bare and null becomes
     * the literal null; anything else is JSON-quoted into a string literal, so "12.5" gives 12.5
     * and ab"c gives "ab\"c".
     */
    private static String jsArgument(String value) {
        if(value == null) {
            return "null";
        }
        if(value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return JSONObject.quote(value);
    }

    private void itemTap(final Item item,int position,final View view) {
        // On the non-_isTech side outside browser mode, tapping an M row hides the chat and passes
        // its id to window.getCoun. It then marks the row claimed once, through SETC to the server
        // and a local ",1" suffix.
        if(!_isTech && !isBrowser && item.type == ChatItemType.OtherChatItem) {
            show(false);
            MainActivity.runJavaScript("window.getCoun("+jsArgument(item.ctx)+");");
            String[] tmp = item.attr.split(",");
            if(tmp.length <= 1) {
                _socket.emit("SETC",new String[]{item.uuid,"1"},new Ack() {
                    @Override
                    public void call(Object... objects) {

                    }
                });
                item.attr += ",1";
            }
        } else if(item.type == ChatItemType.PictureChatItem) {
            // Collects all picture URLs with the "|w,h" suffix removed, plus the tapped picture's
            // index among pictures only. Rows [T, P1, A, P2] with P2 tapped give two URLs and
            // index 1.
            int len = 0;
            int pos = 0;
            int n = _list.size();
            for (int i = 0; i < n; i++) {
                if(item == _list.get(i)) pos = len;
                if(_list.get(i).type == ChatItemType.PictureChatItem) {
                    len++;
                }
            }
            String list[] = new String[len];

            int j = 0;
            n = _list.size();
            for (int i = 0; i < n; i++) {
                if(_list.get(i).type == ChatItemType.PictureChatItem) {
                    String str = _list.get(i).ctx;
                    if(str != null) {
                        list[j] = str.split("\\|")[0];
                    }
                    j++;
                }
            }

            Intent photoIntent = new Intent(_activity,PhotoActivity.class);
            photoIntent.putExtra("list", list);
            photoIntent.putExtra("index", pos);
            _activity.startActivity(photoIntent);
        } else if(item.type == ChatItemType.AudioChatItem) {
            // Only one audio row is marked as playing. A cached clip plays at once; otherwise it
            // is fetched with "C", and a reply under 100 bytes counts as a failure.
            int n = _list.size();
            for (int i = 0; i < n; i++) {
                _list.get(i).isPlaying = false;
            }
            item.isPlaying = true;
            _adapter.notifyDataSetChanged();

            if(getCache(item.uuid) != null) {
                item.contentReady = true;
                playAudio(item);
            } else {
                item.isLoading = true;
                _adapter.notifyDataSetChanged();

                _socket.emit("C",new Object[]{item.uuid},new Ack() {
                    @Override
                    public void call(Object... objects) {
                        if(objects.length < 1) {
                            return;
                        }

                        byte[] bytes = (byte [])objects[0];

                        try {
                            if(bytes == null || bytes.length < 100) {
                                throw new Exception("error bytes");
                            }
                            // Written to the cache first, so later taps play from disk. Playback
                            // starts only if nothing else is playing by the time the download
                            // completes.
                            FileOutputStream fs = new FileOutputStream(_logPath + item.uuid);
                            fs.write(bytes);
                            fs.close();
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    item.isLoading = false;
                                    item.contentReady = true;
                                    _adapter.notifyDataSetChanged();

                                    if(_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                                        playAudio(item);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    item.isLoading = false;
                                    _adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Renders _list. Rows are recycled by view type, so every field set for one item must be set
     * again for the next item bound to the same view.
     */
    private class Adapter extends BaseAdapter {
        /**
         * Loads the image asynchronously and applies it only if the row's tag still equals uuid,
         * because a recycled row may have been rebound to another message by then.
         */
        private void display(String url,final View contentView,final ImageView iv,final String uuid) {
            _imageLoader.loadImage(url, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if(uuid.equals(contentView.getTag())) {
                                iv.setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    }
            );
        }

        @Override
        public int getCount() {
            return _list.size();
        }

        @Override
        public Object getItem(int i) {
            return _list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            Item item = _list.get(position);
            // 0 is my bubble, 1 the other party's, 2 an M row seen on the _isTech side, 3 an M row
            // seen on the other side. The count of 4 below must match these values.
            return item.type == ChatItemType.OtherChatItem ? (_isTech ? 2 : 3) : (item.isMe ? 0 : 1);
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final Item item = _list.get(i);
            final int style = getItemViewType(i);
            if(view == null) {
                switch (style) {
                    case 0:
                        view = _inflater.inflate(R.layout.chat_item_me,null);
                        // The avatar is set only when a row is inflated, because each view type
                        // always shows the same side's avatar.
                        _imageLoader.displayImage(_isTech ? _techAvata : _userAvata,(ImageView)view.findViewById(R.id.face));
                        break;
                    case 1:
                        view = _inflater.inflate(R.layout.chat_item_you,null);
                        _imageLoader.displayImage(_isTech ? _userAvata : _techAvata,(ImageView)view.findViewById(R.id.face));
                        break;
                    case 2:
                        view = _inflater.inflate(R.layout.chat_item_c_v,null);
                        _imageLoader.displayImage(_techAvata,(ImageView)view.findViewById(R.id.face));
                        break;
                    case 3:
                        view = _inflater.inflate(R.layout.chat_item_c,null);
                        _imageLoader.displayImage(_techAvata,(ImageView)view.findViewById(R.id.face));
                        break;
                }
            }

            view.findViewById(R.id.progressBar).setVisibility(item.isLoading ? View.VISIBLE : View.GONE);
            // The old tag is read before being replaced, so the picture branch skips reloading a
            // thumbnail already bound to this same uuid.
            String tag = (String)view.getTag();
            view.setTag(item.uuid);
            View content = view.findViewById(R.id.content);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)content.getLayoutParams();

            if(2 == style) {
                if(item.attr == null) {
                    item.attr = "";
                }

                // attr is "amount" or "amount,1". A second part means claimed, and the first part
                // is the amount shown.
                String[] tmp = item.attr.split(",");

                TextView msg = (TextView)view.findViewById(R.id.chat_c_msg);
                msg.setText(tmp.length > 1 ? "车主已领取" : "未领取");

                TextView amount = (TextView)view.findViewById(R.id.chat_c_amount);
                amount.setText("￥" + tmp[0]);

                TextView timeView =(TextView)view.findViewById(R.id.time);
                timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.timestamp * 1000)));
            } else if(3 == style) {
                if(item.attr == null) {
                    item.attr = "";
                }

                String[] tmp = item.attr.split(",");

                TextView amount = (TextView)view.findViewById(R.id.chat_c_amount);
                amount.setText(tmp.length > 1 ? "已经领取" : "立即领取");
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemTap(item,i,null);
                    }
                });

                TextView timeView =(TextView)view.findViewById(R.id.time);
                timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.timestamp * 1000)));
            } else {
                TextView textView = (TextView)view.findViewById(R.id.text);
                final ImageView imageView = (ImageView)view.findViewById(R.id.image);

                if(item.type == ChatItemType.TextChatItem) {
                    if(item.ctx == null) {
                        item.ctx = "";
                    }
                    // Text may span the screen width minus 132dp. The bubble adds 30dp of
                    // horizontal and 24dp of vertical padding around the measured text.
                    Size s = textSize(item.ctx,textView,(int)(_width-132*_density));
                    lp.width = (int)(Math.min(_width-132*_density,s.width)+30*_density);
                    lp.height = (int)(s.height+24*_density);
                    content.setLayoutParams(lp);
                    textView.setText(item.ctx);
                    textView.setTextColor(0xff000000);
                    textView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                } else if(item.type == ChatItemType.PictureChatItem) {
                    if(item.ctx == null) {
                        item.ctx = "";
                    }
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    // An incoming picture has no thumbnail URL in attr, so its full image URL is
                    // used for display.
                    if(item.attr == null) {
                        item.attr = item.ctx;
                    }

                    // A local file still uploading is decoded directly. Otherwise a placeholder is
                    // shown and the thumbnail is loaded asynchronously.
                    if(item.data != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(item.data));
                    } else if(!item.uuid.equals(tag) && item.attr != null && !item.attr.equals("")) {
                        imageView.setImageResource(R.drawable.chat_img);
                        display(item.attr,view,imageView,item.uuid);
                    }
                    lp.width = item.itemSize.width;
                    lp.height = item.itemSize.height;
                    // The picture's own size is stored in itemSize; the bubble padding is added to
                    // it.
                    lp.width += 24*_density;
                    lp.height += 20*_density;
                } else if(item.type == ChatItemType.AudioChatItem) {
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    lp.width = item.itemSize.width;
                    lp.height = item.itemSize.height;
                    textView.setText("       " + item.mediaLength + " '");
                    if(item.isPlaying) {
                        textView.setTextColor(0xffffffff);
                        imageView.setImageResource(R.drawable.chat_sound_light);
                    } else {
                        textView.setTextColor(0xff000000);
                        imageView.setImageResource(R.drawable.chat_sound);
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                }
                content.setLayoutParams(lp);

                TextView timeView =(TextView)view.findViewById(R.id.time);
                timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.timestamp * 1000)));

                // The listener is replaced on every bind so a recycled row taps the item it now
                // shows.
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemTap(item,i,imageView);
                    }
                });
            }

            return view;
        }
    }

    /**
     * Replaces the progress indicator with the message and tears the chat down.
     */
    private void error(String error) {
        MessageBox.instance.dismiss();
        MessageBox.instance.showErrorWithStatus(error);
        destory();
    }

    /**
     * Attaches or detaches the view only. The socket, the list and any playback keep running while
     * the chat is hidden.
     */
    public void show(boolean show) {
        if(show && !_show) {
            _viewLayout.addView(_view);
            scroll();
        }
        if(!show && _show) {
            _viewLayout.removeView(_view);
        }
        _show = show;
    }

    public void destory() {
        destory(true);
    }

    /**
     * Runs on the UI thread so socket callbacks may call it. It stops playback and recording,
     * removes the socket listeners before disconnecting, and closes the keyboard. With destoryCtrl
     * it calls the page's app.dismiss(), then removes the view and clears the activity's
     * chatObject reference.
     */
    public void destory (boolean destoryCtrl) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBox.instance.dismiss();

                if(_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
                cancelSpeak();

                if(_socket != null) {
                    _socket.off();
                    _socket.disconnect();
                    _socket = null;
                }

                InputMethodManager imm = (InputMethodManager) _activity.getSystemService(_activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);

                if(destoryCtrl) {
                    MainActivity.runJavaScript("app.dismiss()");
                }
                _viewLayout.removeView(_view);
                _activity.chatObject = null;
            }
        });
    }
}
