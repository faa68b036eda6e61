/*
 * Displays one community topic followed by its comments and lets the user act on them. onCreate
 * parses the topic from the intent, builds the adapter and calls loadTopic. When loadTopic
 * succeeds it swaps in the fetched topic and loads the first page of comments, and scrolling to
 * the end asks loadComments for the next page. Edits, replies and deletes come back from the
 * adapter through the contract methods, run through the view model, and end in reloadAfter, which
 * loads all shown comments again. Editing or deleting the topic itself sets RESULT_OK, so the
 * screen that opened this one can reload its list.
 */
package com.zoho.desk.asap.asap_community.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicCommentEntity;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicEntity;
import com.zoho.desk.asap.asap_community.topicdetails.TopicDetailsAdapter;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.asap_community.viewmodels.TopicDetailsViewModel;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a topic (extra "topic", its JSON) with its comments and replies through TopicDetailsAdapter,
 * and does what the adapter's menus ask: edit the topic in the topic editor, edit or delete a
 * comment or reply, reply to a comment, delete the topic. "isLocked" makes it read-only and
 * "hasPermToRespond" allows replies.
 */
public class CommunityTopicDetailsActivity extends AppCompatActivity implements CommunityFragmentContract.TopicDetailsFragmentAdapterContract {
    /**
     * Request code for the topic editor; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    static final int EDIT_TOPIC = 3;
    /**
     * Comments fetched per page; a page shorter than this ends paging.
     */
    private static final int COMMENTS_LIMIT = 20;
    private TopicDetailsAdapter adapter;
    private TopicDetailsViewModel viewModel;
    /**
     * Taken once from the intent's topic; every view model call in this class is keyed by it.
     */
    private String topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_topic_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("forumName"));
        // The intent's copy is shown at once and replaced by the fetched copy in loadTopic.
        CommunityTopicEntity topic = new Gson().fromJson(getIntent().getStringExtra("topic"), CommunityTopicEntity.class);
        topicId = topic.getId();
        viewModel = ViewModelProviders.of(this).get(TopicDetailsViewModel.class);
        RecyclerView list = findViewById(R.id.desk_community_topic_recyleview);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TopicDetailsAdapter(list, new DeskLoadmoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page starts after the rows already held: with 20 comments held it asks
                // from 21 for 20 more. The adapter field is read when the footer fires, and by
                // then it is set.
                loadComments(adapter.comments.size() + 1, COMMENTS_LIMIT);
            }
        }, topic, this, new HashMap<String, String>(), topicId,
                getIntent().getBooleanExtra("isLocked", false), getIntent().getBooleanExtra("hasPermToRespond", true));
        // deleteComment, editComment and commentReply below implement this contract for the
        // adapter's menus.
        adapter.contract = this;
        list.setAdapter(adapter);
        loadTopic();
    }

    /** The topic with its content, then its comments. */
    private void loadTopic() {
        viewModel.getTopic(topicId, false).observe(this, new Observer<DeskModelWrapper<CommunityTopicEntity>>() {
            @Override
            public void onChanged(DeskModelWrapper<CommunityTopicEntity> wrapper) {
                // On error the old topic stays on screen and no comments are loaded.
                if (wrapper.getException() != null) {
                    Toast.makeText(CommunityTopicDetailsActivity.this, wrapper.getException().getErrorMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                adapter.topic = wrapper.getData();
                // Row 0 holds the topic, which is also why deleteComment treats position 0 as the
                // topic.
                adapter.notifyItemChanged(0);
                // Comments load only after the topic has arrived, starting from 1, so any rows
                // held are replaced.
                loadComments(1, COMMENTS_LIMIT);
            }
        });
    }

    /** A page of comments from the 1-based from: it follows the rows before from, a first page replaces them. */
    private void loadComments(final int from, final int limit) {
        viewModel.getComments(topicId, from, limit).observe(this, new Observer<DeskModelWrapper<List<CommunityTopicCommentEntity>>>() {
            @Override
            public void onChanged(DeskModelWrapper<List<CommunityTopicCommentEntity>> wrapper) {
                if (wrapper.getData() != null) {
                    // Keeps only the rows before from. With from 21 and 20 held, all 20 are kept;
                    // with from 1 none are kept, so a first page or a reload replaces the list.
                    // The min stops a from past the end from overrunning subList.
                    List<CommunityTopicCommentEntity> comments = new ArrayList<>(adapter.comments.subList(0, Math.min(from - 1, adapter.comments.size())));
                    comments.addAll(wrapper.getData());
                    adapter.updateComments(comments, -1);
                    // a change can land anywhere in the list (a reply under its comment): all rows are drawn again
                    adapter.notifyDataSetChanged();
                }
                // a failed page asks no more (the footer would ask again at once)
                adapter.setHasLoadMoreData(wrapper.getData() != null && wrapper.getData().size() == limit);
                adapter.setLoadMoreFinished();
            }
        });
    }

    /** The answer of a change: its error, or the comments shown loaded again (with room for one added). */
    private <T> Observer<DeskModelWrapper<T>> reloadAfter() {
        // A new observer per call, generic so delete (JsonElement) and saveComment (a comment) can
        // share it.
        return new Observer<DeskModelWrapper<T>>() {
            @Override
            public void onChanged(DeskModelWrapper<T> wrapper) {
                if (wrapper.getException() != null) {
                    Toast.makeText(CommunityTopicDetailsActivity.this, R.string.DeskPortal_Toastmsg_comment_failure, Toast.LENGTH_SHORT).show();
                } else {
                    // Reloads from the start with a limit of at least the rows held plus one. With
                    // 35 held it asks for 36, so an added comment or reply fits and no loaded page
                    // is lost; with 5 held it still asks for 20.
                    loadComments(1, Math.max(COMMENTS_LIMIT, adapter.comments.size() + 1));
                }
            }
        };
    }

    /** Asks for a text (starting with text), then runs onDone with it. */
    private void askText(String text, final TextCallback onDone) {
        // A fresh field per dialog, so no text carries over from an earlier one.
        final EditText input = new EditText(this);
        input.setText(text);
        new AlertDialog.Builder(this).setView(input)
                .setNegativeButton(R.string.DeskPortal_Options_cancel, null)
                .setPositiveButton(R.string.DeskPortal_Options_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank or whitespace-only text closes the dialog without calling onDone,
                        // and the text passed on is trimmed.
                        if (input.getText().toString().trim().length() > 0) {
                            onDone.onText(input.getText().toString().trim());
                        }
                    }
                }).show();
    }

    /**
     * Receives the trimmed, non-empty text from askText.
     */
    interface TextCallback {
        void onText(String text);
    }

    @Override
    public void deleteComment(final String commentId, final String replyId, int position) {
        // The topic itself is deleted only when the row is the first, has no reply id and its id
        // equals the topic's. Anything else deletes a comment, or a reply when replyId is set.
        final boolean isTopic = position == 0 && replyId == null && topicId.equals(commentId);
        DeskCommonUtil.getAlertDialog(this, getString(isTopic ? R.string.DeskPortal_Label_delete_topic_alert_msg : R.string.DeskPortal_Options_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A comment or reply delete ends in reloadAfter, while a topic delete
                        // closes this screen instead.
                        if (!isTopic) {
                            viewModel.delete(topicId, commentId, replyId, false).observe(CommunityTopicDetailsActivity.this, CommunityTopicDetailsActivity.this.<JsonElement>reloadAfter());
                            return;
                        }
                        viewModel.delete(topicId, null, null, true).observe(CommunityTopicDetailsActivity.this, new Observer<DeskModelWrapper<JsonElement>>() {
                            @Override
                            public void onChanged(DeskModelWrapper<JsonElement> wrapper) {
                                Toast.makeText(CommunityTopicDetailsActivity.this, wrapper.getException() != null
                                        ? R.string.DeskPortal_Toastmsg_main_topic_delete_failure : R.string.DeskPortal_Toastmsg_main_topic_deleted_success, Toast.LENGTH_SHORT).show();
                                if (wrapper.getException() == null) {
                                    // RESULT_OK lets the opener reload its list; on failure only
                                    // the toast shows and the screen stays.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });
                    }
                }).create().show();
    }

    @Override
    public void editComment(Object item, int position) {
        // The topic row opens the topic editor with eventType 1 and the topic as JSON under
        // forumData. A comment or reply is edited in a text dialog instead.
        if (item instanceof CommunityTopicEntity) {
            Intent intent = new Intent(this, AddEditTopicActivity.class);
            intent.putExtra("eventType", 1);
            intent.putExtra("forumData", new Gson().toJson(item));
            startActivityForResult(intent, EDIT_TOPIC);
            return;
        }
        final CommunityTopicCommentEntity comment = (CommunityTopicCommentEntity) item;
        askText(comment.getContent(), new TextCallback() {
            @Override
            public void onText(String text) {
                // For a reply the ids are its parent comment and its own id; for a comment, its
                // own id and no reply id. The last argument is true here, while commentReply
                // passes false for a new reply.
                String commentId = comment.isReply() ? comment.getCommentId() : comment.getId();
                String replyId = comment.isReply() ? comment.getId() : null;
                viewModel.saveComment(topicId, commentId, replyId, text, true).observe(CommunityTopicDetailsActivity.this,
                        CommunityTopicDetailsActivity.this.<CommunityTopicCommentEntity>reloadAfter());
            }
        });
    }

    @Override
    public void commentReply(final String commentId) {
        askText("", new TextCallback() {
            @Override
            public void onText(String text) {
                // A new reply under commentId, with no reply id and false as the last argument,
                // unlike the edit in editComment.
                viewModel.saveComment(topicId, commentId, null, text, false).observe(CommunityTopicDetailsActivity.this,
                        CommunityTopicDetailsActivity.this.<CommunityTopicCommentEntity>reloadAfter());
            }
        });
    }

    /** The topic was edited: shown again, and the list behind is told. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_TOPIC && resultCode == RESULT_OK) {
            // Passes the edit on to the opener and fetches the topic again, which also reloads the
            // first page of comments.
            setResult(RESULT_OK);
            loadTopic();
        }
    }
}
