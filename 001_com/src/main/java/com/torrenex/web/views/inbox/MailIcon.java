package com.torrenex.web.views.inbox;

import com.welneria.framework.io.FileUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.ChartTheme;
import com.torrenex.web.common.widgets.SvgResource;
import com.vaadin.server.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class MailIcon extends SvgResource {
	
	private static final String MAIL_SVG;
	
	static {
		try {
			InputStream inputStream = MailIcon.class.getResourceAsStream("mail.svg");
			MAIL_SVG = FileUtils.readString(new InputStreamReader(inputStream));
			inputStream.close();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static class IconKey {
		private int count;
		private ChartTheme theme;
		
		public IconKey(int count, ChartTheme theme) {
			this.count = count;
			this.theme = theme;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			IconKey other = (IconKey) obj;
			return count == other.count && theme == other.theme;
		}

		@Override
		public int hashCode() {
			return Objects.hash(count, theme);
		}
		
	}
	
	private static LoadingCache<IconKey, MailIcon> iconCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<IconKey, MailIcon>() {

				@Override
				public MailIcon load(@NotNull IconKey key) throws Exception {
					return new MailIcon(key.count, key.theme);
				}

			});
	
	public static Resource getIcon(int count) {
		return iconCache.getUnchecked(new IconKey(Math.min(99, count), TorrenexApplication.getInstance().getCurrentTheme()));
	}

	// fills the count into the SVG template, with a smaller font for two digits
	private static String renderIcon(int count, ChartTheme theme) {
		String result = MAIL_SVG;
		if (count >= 10) {
			result = result.replace("11px", "9px");
		}
		result = result.replace(">7<", ">" + count + "<");
		if (theme == ChartTheme.DARK) {
			result = result
					.replace("#ec6464", "#b61616") // red
					.replace("#ffffff", "#ced1d2")
			;
		}
		return result;
	}

	private MailIcon(int count, ChartTheme theme) {
		super(renderIcon(count, theme), "mail_" + count + theme.getSuffix());
	}

}
