/*
 * Embeds an Amazon QuickSight dashboard in a Vaadin layout by filling two JSON option objects and
 * handing them to the embedding SDK that the JsModule loads in the browser. The constructor adds a
 * full-size div with a random id, points the frame options' container selector at it, and seeds
 * the content options with a toolbar that hides export, undo/redo and reset. The builder and add
 * methods put more string entries into either object. Calling embed then stores the URL and writes
 * both objects into a script. Set options before calling embed, because later changes never reach
 * the browser.
 */
package org.vaadin.addons.zirius;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

@JsModule("https://unpkg.com/amazon-quicksight-embedding-sdk@2.0.0/dist/quicksight-embedding-js-sdk.min.js")
public class QuicksightEmbedding extends VerticalLayout {




   private JSONObject contentOptions;

   private JSONObject frameOptions;



   private boolean scrolling=false;


    private boolean print =false;

    public QuicksightEmbedding() {
        setSizeFull();
        setPadding(false);
        contentOptions = new JSONObject();
        frameOptions = new JSONObject();
        var container = new Div();
        // The random suffix keeps each instance's id distinct, so the SDK's selector finds this
        // component's own div even when several embeddings share a page.
        var containerId = "quicksight-embed-target-" + UUID.randomUUID();
        container.setId(containerId);
        container.setHeightFull();
        container.setWidthFull();
        container.setWidth("100%");



        // The SDK finds its host element through this CSS selector, hence the leading "#".
        frameOptions.put("container", "#" + containerId);

        var toolbarOptions = new JSONObject();
        toolbarOptions.put("export", false);
        toolbarOptions.put("undoRedo", false);
        toolbarOptions.put("reset", false);
        contentOptions.put("toolbarOptions", toolbarOptions);
        add(new Component[]{container});
    }



    public QuicksightEmbedding withScroling(boolean scroling){
       this.setScrolling(scroling);
       return this;
    }
    public QuicksightEmbedding withPrint(boolean print){
       this.setPrint(print);
       return this;
    }

    /**
     * JSONObject.put replaces an existing key, so passing the name toolbarOptions swaps the
     * constructor's toolbar settings for a plain string.
     */
    public QuicksightEmbedding withClientParam(String name,String value){
        addContentOptions( name, value);
        return this;
    }



    /**
     * Both objects are written into the script as JSON literals, and each call sends a new script
     * that creates a new embedding context. UI.getCurrent() must return a UI, so call this from a
     * UI-bound thread.
     */
    public void embed(String dashboardUrlGet) {
        try {
            frameOptions.put("url", dashboardUrlGet);

            UI.getCurrent().getPage().executeJs(" const embeddingContext = QuickSightEmbedding.createEmbeddingContext({              " +
                    "                    onChange: (changeEvent, metadata) => {                                      console.log('Context received a change', changeEvent, metadata);  " +
                    "                                },                           });  " +
                    " embeddingContext.then((result) => {   result.embedDashboard("+frameOptions +", "+ contentOptions +").catch((error) => { console.error(error);});    });  ",
                    new Serializable[0]);

        } catch (Exception e) {
          // The error is only printed, so the caller gets no sign of failure.
          e.printStackTrace();
        }
    }
 public void addContentOptions(String name ,String value){
     contentOptions.put(name, value);
    }

 /**
  * A "url" entry set here is overwritten when embed runs.
  */
 public void addFrameOptions(String name ,String value){
        frameOptions.put(name, value);
       }



    public boolean isScrolling() {
        return scrolling;
       }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
       }

    public boolean isPrint() {
        return print;
       }

    public void setPrint(boolean print) {
        this.print = print;
       }
}
