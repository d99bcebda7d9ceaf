package com.torrenex.web.views.export;

import com.torrenex.server.data.export.DataExporter;

public interface ExportSource {
    
	DataExporter getExporter();
    
    String getFileName();

}
