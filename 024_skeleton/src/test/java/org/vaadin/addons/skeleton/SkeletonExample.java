package org.vaadin.addons.skeleton;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** A price panel covered by a skeleton while its price loads. */
public class SkeletonExample {

    @Tag("div")
    static class Panel extends Component implements HasComponents {
    }

    @Tag("span")
    static class Text extends Component implements HasText {
    }

    /** Stand-in for a UI with a session: access runs the command at once. */
    static class InlineUI extends UI {
        @Override
        public Future<Void> access(Command command) {
            command.execute();
            return CompletableFuture.completedFuture(null);
        }
    }

    public static void main(String[] args) {
        Panel panel = new Panel();
        Text title = new Text();
        title.setText("Price");
        Text price = new Text();
        panel.add(title, price);
        Skeleton.exclude(title);

        Skeleton.show(panel, SkeletonOptions.defaults().animation(SkeletonOptions.Animation.PULSE));
        System.out.println("shown:  " + panel.getElement().getOuterHTML().replaceAll("\\s+", " "));
        Skeleton.hide(panel);
        System.out.println("hidden: " + panel.getElement().getOuterHTML().replaceAll("\\s+", " "));

        UI.setCurrent(new InlineUI());
        Skeleton.setDefaultExecutor(Runnable::run);
        Skeleton.load(panel, () -> 42, value -> {
            price.setText(value + " EUR");
            System.out.println("loaded " + value + ", covered: " + Skeleton.isShowing(panel));
        });
        System.out.println("after:  " + panel.getElement().getOuterHTML().replaceAll("\\s+", " "));
    }
}
