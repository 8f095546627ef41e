/*
 * Shows one private-message conversation and lets the user send, page back through, delete or
 * report it. The conversation is fixed by a MessageEntity, taken from the intent either directly
 * or derived from a W, and its to-did and whisper id drive every request. History arrives either
 * through onComplete or as a fetch_message_list broadcast, and both feed chatAdapter. When the
 * list scrolls to its top and goes idle, the state field moves from normal to refreshing and the
 * next page is requested. Outgoing messages appear at once under a negative temporary id held in
 * sendingMQueue, until onComplete marks them sent or failed.
 */
package fm.huisheng.hsnewapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.adapter.MessageChatAdapter;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.api.HSRequestListener;
import fm.huisheng.hsnewapp.data.M;
import fm.huisheng.hsnewapp.data.MessageEntity;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.WDetailFragment;
import fm.huisheng.hsnewapp.task.FetchMTask;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements
    HSRequestListener,
    AbsListView.OnScrollListener,
    ToolTipView.OnToolTipViewClickedListener {

  /**
   * Paging states: NORMAL lets a scroll to the top fetch another page, REFRESHING means a page
   * request is in flight, and NOMORE means a page came back empty, which stops further requests.
   */
  private static final int STATE_NORMAL = 0;
  private static final int STATE_REFRESHING = 1;
  private static final int STATE_NOMORE = 2;

  private ListView listView;
  private MessageChatAdapter chatAdapter;
  private MessageEntity chatEntity = null;
  private W whisper = null;
  /**
   * Messages sent but not yet answered, keyed by their negative temporary id so the send callback
   * can find the displayed item again through the response's tmp_id.
   */
  private Map<Long, M> sendingMQueue = new HashMap<Long, M>();
  private EditText inputText;
  private Button sendButton;
  private ImageView simageMenu;
  private ImageButton simage;
  private View mainView;

  private int state = STATE_NORMAL;
  /**
   * Index of the first visible row as last reported by onScroll; 0 means the list is at its top.
   */
  private int firstItem = 0;
  /**
   * Last page number requested; initLastChatData resets it to 1, and each getChatData call
   * increments it before requesting.
   */
  private int page = 0;
  private ToolTipView myToolTipView = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message);
    // Views are looked up before setW/setC run below, because setC attaches the adapter to
    // listView and writes the title.
    inputText = (EditText) findViewById(R.id.wm_text);
    listView = (ListView) findViewById(R.id.wm_list);
    listView.setOnScrollListener(this);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        M item = (M) chatAdapter.getItem(position);
        // Tapping any row only hides the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
      }
    });

    initWhisperClickActions();

    sendButton = (Button) findViewById(R.id.wm_send);
    initChatSend();

    // A "w" extra takes priority; otherwise a serialized MessageEntity under "c" is expected.
    Intent data = getIntent();
    if (data.hasExtra("w")) {
      W w = (W) data.getSerializableExtra("w");
      setW(w);
    } else {
      setC((MessageEntity) data.getSerializableExtra("c"));
    }

    // Must come after setW/setC, since it reads the to-did and whisper id from chatEntity.
    initLastChatData();
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("MessageScreen");
    MobclickAgent.onResume(this);

    // The receiver is registered only while resumed and is unregistered in onPause, so pushes and
    // fetched pages that arrive while paused are not applied here.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.baidu.android.pushservice.action.MESSAGE");
    intentFilter.addAction("fetch_message_list");
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("MessageScreen");
    MobclickAgent.onPause(this);

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
  }

  /**
   * Binds the conversation menu and, when the stored guide version is out of date, shows a tooltip
   * over the whisper button.
   */
  public void initWhisperClickActions() {
    simage = (ImageButton) findViewById(R.id.wm_whisper);

    simageMenu = (ImageView) findViewById(R.id.wm_whisper_menu);
    simageMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any open tooltip is removed before the menu appears.
        onToolTipViewClicked(null);
        String[] Items = {"删除这组私信", "举报骚扰或滥用", "返回海报详情页"};
        new AlertDialog.Builder(MessageActivity.this).setTitle("请选择").setItems(Items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              //delete action
              case 0:
                // DELETE
                Dialog alertDialog = new AlertDialog.Builder(MessageActivity.this).
                    setMessage("您是否要删除这组私信？").
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // false deletes only; the report option below calls the same request with
                        // true.
                        delMessageBetweenUsers(false);
                      }
                    }).
                    setNegativeButton("取消", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    }).
                    create();
                alertDialog.show();
                break;
              case 1:
                //report action
                Dialog alertDialog2 = new AlertDialog.Builder(MessageActivity.this).
                    setMessage("您是否要举报这组私信？").
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        delMessageBetweenUsers(true);
                      }
                    }).
                    setNegativeButton("取消", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    }).
                    create();
                alertDialog2.show();
                break;
              case 2:
                // enter wdetail screen
                if (whisper != null) {
                  ArrayList<W> li = new ArrayList<>();
                  li.add(whisper);
                  Bundle bundle = new Bundle();
                  bundle.putSerializable("bundle_params_serializable_whisper_list", li);
                  bundle.putInt("bundle_params_list_position", 0);
                  bundle.putInt("bundle_params_page", 1);
                  bundle.putInt("bundle_params_whisper_type", W.WType.WCOMMON.ordinal());
                  FragmentUtil.navigateToInNewActivity(MessageActivity.this, new WDetailFragment(), bundle);
                } else {
                  Log.v("chatlog", "w is empty");
                  HSRemote.remote().w(chatEntity.getWhisperId(), MessageActivity.this);
                }
                break;
            }
          }
        }).setCancelable(true).setNegativeButton("取消", null).create().show();
      }

    });

    // The stored value is the guide version last shown. The tooltip appears when that value is
    // older than the configured version, or in guide debug mode, and the new value is written
    // before showing.
    int currentVersion = WPrefs.prefs(this).getInt("xs_guide_message_button_tooltip", 0);
    if (currentVersion < HSConfig.GUIDE_REPLY_TOOLTIP || HSConfig.GUIDE_DEBUG) {
      WPrefs.prefs(this).edit().putInt("xs_guide_message_button_tooltip", HSConfig.GUIDE_MESSAGE_BUTTON).commit();
      final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.message_tooltip_firsttime);
      // After a 500 ms delay the tooltip is anchored to the whisper button and kept in
      // myToolTipView, so onToolTipViewClicked can remove it.
      toolTipRelativeLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          myToolTipView = toolTipRelativeLayout.showToolTipForView(new ToolTip()
                  .withContentView(LayoutInflater.from(MessageActivity.this).inflate(R.layout.tooltip_for_message_button, null))
                  .withColor(Color.BLACK)
                  .withoutShadow()
                  .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW), findViewById(R.id.wm_whisper));
          myToolTipView.setOnToolTipViewClickedListener(MessageActivity.this);

          // any touch on the list dismisses the tooltip
          findViewById(R.id.wm_list).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              Log.v("chatlog", "ontouch");
              onToolTipViewClicked(null);
              // Returning false leaves the touch to the list, so scrolling and item clicks still
              // work while the tooltip goes away.
              return false;
            }
          });
        }
      }, 500);

    }
  }

  /**
   * Progress dialog shown during a delete or report; the remoteId 31 branch of onComplete
   * dismisses it.
   */
  protected ProgressDialog pd;

  public void delMessageBetweenUsers(boolean needReport) {
    String d = chatEntity.getToDid();
    long w = chatEntity.getWhisperId();

    pd = new ProgressDialog(this);
    // Not cancelable, so the user waits for the server's answer, after which the activity either
    // finishes or shows a failure toast.
    pd.setCancelable(false);
    pd.setMessage("删除操作中...");
    pd.show();
    HSRemote.remote().delMessageBetweenUsers(w, d, needReport, this);
  }

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The push payload is JSON; only type t == 0 is handled, and other types are ignored.
      if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
        String message = intent.getExtras().getString("message_string");
        try {
          JSONObject jsonObject = new JSONObject(message);
          int t = jsonObject.getInt("t");
          if (t == 0) {
            String d = jsonObject.getString("d");
            Long w = jsonObject.getLong("w");
            // only append pushed messages that belong to this conversation
            if (d.equals(chatEntity.getToDid()) && w.equals(chatEntity.getWhisperId())) {
              String c = jsonObject.getString("c");
              // An incoming message: direction 1, already sent, timestamped with the local time of
              // arrival rather than a value read from the payload.
              M m = new M();
              m.setDirection(1);
              m.setType(0);
              m.setContent(c);
              m.setTs(HSHelper.time());
              m.setSent(true);
              chatAdapter.appendItem(m);
              scrollToEnd();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (intent.getAction().equals("fetch_message_list")) {
        // Pages fetched by FetchMTask arrive here as a serialized list.
        ArrayList<M> ms = (ArrayList<M>) intent.getSerializableExtra("intent_params_messages");
        if (ms != null && !ms.isEmpty()) {
          chatAdapter.insertItemsData(ms);
          // Selects position ms.size() - 1, for example row 19 after 20 items were inserted.
          listView.setSelection(ms.size() - 1);
        }
        // Only a paging request (state not NORMAL) changes state here: a non-empty page returns to
        // NORMAL, and an empty or missing one sets NOMORE so no more pages are asked for.
        if (state != STATE_NORMAL) {
          state = ms != null && !ms.isEmpty() ? STATE_NORMAL : STATE_NOMORE;
        }
      }
    }
  };

  public void onDestory() {
    super.onDestroy();
    if (mReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
      mReceiver = null;
    }
  }

  /**
   * Requests the next older page, so page goes 1, 2, 3 on successive calls; the task is queued on
   * XshTaskQueue under its own request key.
   */
  private void getChatData() {
    page++;
    FetchMTask task = new FetchMTask(MessageActivity.this, chatEntity.getToDid(), String.valueOf(chatEntity.getWhisperId()), String.valueOf(page));
    XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
  }

  /**
   * Loads the first page; its results come back through the same broadcast or callback paths as
   * later pages.
   */
  private void initLastChatData() {
    page = 1;
    FetchMTask task = new FetchMTask(MessageActivity.this, chatEntity.getToDid(), String.valueOf(chatEntity.getWhisperId()), String.valueOf(page));
    XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
  }

  private void initChatSend() {
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onToolTipViewClicked(null);
        String word = inputText.getText().toString();
        // Empty text is rejected with a toast; whitespace-only text is sent as typed.
        if (word.length() == 0) {
          HSHelper.t("发送的内容不能为空");
        } else {
          M m = new M();
          m.setDirection(0);
          m.setType(0);
          m.setContent(word);
          m.setTs(HSHelper.time());
          m.setSent(false);
          // negative temporary id until the server confirms the message
          Long tmpId = 0 - System.currentTimeMillis();
          // For example, at 1,700,000,000,000 ms the id is -1,700,000,000,000, and the same value
          // is the key in sendingMQueue.
          m.setId(tmpId);

          // Shown as unsent immediately; the send branch of onComplete later flips it to sent with
          // the server id, or flags an error.
          chatAdapter.appendItem(m);
          sendingMQueue.put(tmpId, m);
          scrollToEnd();

          HSRemote.remote().sendMessage(m, chatEntity.getToDid(), chatEntity.getWhisperId(), MessageActivity.this);
          inputText.setText("");
        }
      }
    });

    inputText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onToolTipViewClicked(null);
      }
    });
  }

  /**
   * Keeps the W for the detail-screen menu option and derives the conversation from it; when cForW
   * returns null, chatEntity is left unchanged.
   */
  void setW(W whisper) {
    this.whisper = whisper;
    MessageEntity m = HSHelper.cForW(MessageActivity.this, whisper);
    if (m != null) {
      setC(m);
    }
  }

  void setC(MessageEntity m) {
    chatEntity = m;
    ((TextView) findViewById(R.id.wm_title)).setText(m.getNickname());
    // The adapter is created only once, so calling setC again keeps the messages already loaded.
    if (chatAdapter == null) {

      chatAdapter = new MessageChatAdapter(this);
      listView.setAdapter(chatAdapter);
    }

    ImageButton whisperButton = (ImageButton) findViewById(R.id.wm_whisper);
    // The whisper image loads only while the button has no drawable, so a second setC does not
    // replace it.
    if (whisperButton.getDrawable() == null) {
      HSApplication.getInstance().imageLoader.displayImage(m.getWhisperUrl(), whisperButton);
    }
  }

  public void more() {
    getChatData();
  }

  @Override
  public void onComplete(int remoteId, boolean success, JSONObject response) {
    // remoteId selects which request this answers; the comment in each branch names that request.
    if (remoteId == 19) {
      //  callback method for send message
      Log.v("chatlog", "message send");
      if (success) {
        try {
          // The server echoes tmp_id, which maps back to the pending item; a key that is missing
          // or already removed leaves the list unchanged.
          Long id = response.getJSONObject("data").getLong("id");
          Long tmpId = response.getJSONObject("data").getLong("tmp_id");
          if (sendingMQueue.containsKey(tmpId)) {
            M m = sendingMQueue.get(tmpId);
            m.setSent(true);
            m.setId(id);
            sendingMQueue.remove(tmpId);
            scrollToEnd();
          }
        } catch (JSONException e) {
        }
      } else {
        // On failure the error text is shown, and the matching pending item stays in the list
        // marked with an error.
        try {
          HSHelper.t(response.getString("error"), this);
          Long tmpId = response.getLong("tmp_id");
          if (sendingMQueue.containsKey(tmpId)) {
            M m = sendingMQueue.get(tmpId);
            m.setError(true);
            sendingMQueue.remove(tmpId);
            scrollToEnd();
          }
        } catch (JSONException e) {
        }
      }
    } else if (remoteId == 18) {
      // callback method for get messages
      try {
        JSONArray data = response.getJSONObject("data").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
          JSONObject row = data.getJSONObject(i);
          M m = new M();
          m.setDirection(row.getInt("direction"));
          m.setType(0);
          m.setContent(row.getString("message"));
          m.setTs(row.getLong("created_timestamp"));
          m.setSent(true);
          m.setId(row.getLong("id"));
          // Rows go through insertItem one at a time, in the order the server returned them.
          chatAdapter.insertItem(m);
        }

        // In NORMAL state (the initial load) the list jumps to the newest message. After a paging
        // request, state returns to NORMAL if rows arrived, or becomes NOMORE if the page was
        // empty.
        if (state == STATE_NORMAL) {
          scrollToEnd();
        } else if (data != null && data.length() != 0) {
          state = STATE_NORMAL;
        } else {
          state = STATE_NOMORE;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if (remoteId == 22) {
      try {
        // The W is parsed in the callback, then the detail screen is opened on the UI thread with
        // that single W.
        final W whisper = HSHelper.convertToW(response.getJSONObject("data"));
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ArrayList<W> li = new ArrayList<>();
            li.add(whisper);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_params_serializable_whisper_list", li);
            bundle.putInt("bundle_params_list_position", 0);
            bundle.putInt("bundle_params_page", 1);
            bundle.putInt("bundle_params_whisper_type", W.WType.WCOMMON.ordinal());
            FragmentUtil.navigateToInNewActivity(MessageActivity.this, new WDetailFragment(), bundle);
          }
        });
      } catch (JSONException e) {
        Log.v("chatlog", "convert to w failed");
        e.printStackTrace();
      }
    } else if (remoteId == 31) {
      // callback method for deleting messages
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (pd != null) {
            pd.dismiss();
          }
          if (success) {
            HSHelper.t("删除成功...");
            // On success a reload broadcast is sent, then this activity closes.
            Intent intent = new Intent("reloadmessagelist.event.xiaosheng.fm");
            LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(intent);
            MessageActivity.this.finish();
          } else {
            HSHelper.t("删除操作失败");
          }
        }
      });
    }
  }

  public void back(View view) {
    this.finish();
  }

  /**
   * Posts to the UI thread so request callbacks can call it; it refreshes the adapter and selects
   * the position equal to the item count, at the bottom of the list.
   */
  private void scrollToEnd() {
    runOnUiThread(new Runnable() {
      public void run() {
        chatAdapter.notifyDataSetChanged();
        listView.setSelection(chatAdapter.getCount());
      }
    });
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Fires one page request when the list settles at its top in NORMAL state; switching to
    // REFRESHING first blocks duplicate requests until a result resets state.
    if (state == STATE_NORMAL && firstItem == 0 && scrollState == SCROLL_STATE_IDLE) {
      Log.v("chatlog", "loading");
      state = STATE_REFRESHING;
      more();
    }
  }

  @Override
  public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    firstItem = firstVisibleItem;
  }

  @Override
  public void onToolTipViewClicked(ToolTipView toolTipView) {
    // Does nothing when no tooltip is showing, so every input handler can call it unconditionally.
    if (myToolTipView != null) {
      myToolTipView.remove();
      myToolTipView = null;
    }
  }
}
