package org.vaadin.addons.sample;

/** Like buttons with the properties their web component shows. */
public class LikeButtonExample {

    static void print(String name, LikeButton button) {
        System.out.println(name + ": <" + button.getElement().getTag() + "> liked="
                + button.getElement().getProperty("liked", false) + " likesCount="
                + button.getElement().getProperty("likesCount", 0));
    }

    public static void main(String[] args) {
        print("default", new LikeButton());
        LikeButton button = new LikeButton(false, 41);
        print("new post", button);
        button.setLiked(true);
        button.setLikesCount(42);
        print("after a like", button);
    }
}
