/*
 * Java side of a custom "like-button" browser element, where each setter stores a value in a field
 * and copies it to the element property of the same name. Both constructors go through the
 * setters, so the properties are set from creation.
 */
package org.vaadin.addons.sample;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

@Tag("like-button")
@JsModule("./like-button.ts")
@NpmPackage(value = "line-awesome", version = "1.3.0")
@CssImport.Container({
        @CssImport(value = "./css/line-awesome.min.css"),
        @CssImport(value = "./css/like-button.css")
})
public class LikeButton extends Component implements HasSize {

  // These defaults match the no-argument constructor, and the setters overwrite them anyway.
  boolean liked = true;
  int likesCount = 10;

  public LikeButton() {
    this(true, 10);
  }

  public LikeButton(boolean liked, int likesCount) {
    // Calling the setters rather than assigning fields makes sure the element properties are set
    // too, not just the Java state.
    setLiked(liked);
    setLikesCount(likesCount);
  }

  public void setLiked(boolean liked) {
    this.liked = liked;
    getElement().setProperty("liked", this.liked);
  }

  public void setLikesCount(int likesCount) {
    this.likesCount = likesCount;
    getElement().setProperty("likesCount", this.likesCount);
  }
}
