package com.torrenex.web.views.export;


public interface ExportSource {
    
	com.torrenex.report.export.base.ExportSource getExporter();
    
    String getFileName();

}
